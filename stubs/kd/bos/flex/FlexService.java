package kd.bos.flex;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.flex.FlexEntireData;

/** Stand-in for the host platform's FlexService: gives each saved flex value an id. */
public class FlexService {
    private static final AtomicLong sequence = new AtomicLong();

    public static void batchSaveFlexData(Integer flexTypeId, List<FlexEntireData> data) {
        for (FlexEntireData item : data) {
            item.setId(sequence.incrementAndGet());
        }
    }
}
