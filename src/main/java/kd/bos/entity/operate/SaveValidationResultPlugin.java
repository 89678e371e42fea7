/*
 * Form plugin for a dialog that shows a save validation title and detail passed in as custom
 * parameters. Its refresh button returns opType refresh to the parent and then closes, and
 * SaveValidatorCloseCallBack reads that return value.
 */
package kd.bos.entity.operate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 保存校验结果插件
 *
 */
public class SaveValidationResultPlugin extends AbstractFormPlugin
{

    private static final String CTLKEY_TITLE = "title";
    private static final String CTLKEY_DETAIL = "detail";
    private static final String BTNKEY_REFRESH = "btnrefresh";

    /**
     * Custom parameter keys the opener sets; a missing key shows as empty text.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DETAIL = "detail";

    @Override
    public void registerListener(EventObject e)
    {
        this.addClickListeners(BTNKEY_REFRESH);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Label title = this.getControl(CTLKEY_TITLE);
        title.setText(params.getOrDefault(PARAM_TITLE, "").toString());
        Label detail = this.getControl(CTLKEY_DETAIL);
        detail.setText(params.getOrDefault(PARAM_DETAIL, "").toString());
    }

    @Override
    public void click(EventObject evt)
    {
        if(evt.getSource() instanceof Button && StringUtils.equals(BTNKEY_REFRESH, ((Button)evt.getSource()).getKey()))
        {
            Map<String, String> map = new HashMap<>(1);
            map.put("opType", "refresh");
            // Data is returned before the dialog closes, so the parent's close callback receives
            // it.
            getView().returnDataToParent(map);
            this.getView().close();
        }
    }
    
}
