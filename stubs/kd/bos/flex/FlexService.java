package kd.bos.flex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.flex.FlexEntireData;

/** Stand-in for the host platform's FlexService: stores each saved flex value under a new id. */
public class FlexService {
    private static final AtomicLong sequence = new AtomicLong();
    private static final Map<Long, FlexEntireData> store = new ConcurrentHashMap<>();

    public static void batchSaveFlexData(Integer flexTypeId, List<FlexEntireData> data) {
        for (FlexEntireData item : data) {
            item.setId(sequence.incrementAndGet());
            store.put(item.getId(), item);
        }
    }

    /** Host side: how many flex values are stored. */
    public static int count() {
        return store.size();
    }
}
