package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

/** Stand-in for the host platform's mobile bill view: a bill view shown on a mobile client. */
public class MobileBillView extends BillView implements IMobileView {
    public MobileBillView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
