package kd.bos.bill;

import kd.bos.form.IFormView;

/** Stand-in for the host platform's IBillView: a view showing one bill. */
public interface IBillView extends IFormView {
}
