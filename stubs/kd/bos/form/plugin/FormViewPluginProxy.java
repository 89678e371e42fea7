package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

/** Stand-in for the host platform's FormViewPluginProxy: a view's plug-ins, each event passed to them in order. */
public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public void fireRegisterListener(EventObject e) {
        plugins.forEach(p -> p.registerListener(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    public void fireAfterBindData(EventObject e) {
        plugins.forEach(p -> p.afterBindData(e));
    }

    public void fireClick(Control control) {
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(control.getKey(), new ArrayList<>())) {
            plugin.click(new EventObject(control));
        }
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        plugins.forEach(p -> p.beforeClosed(e));
    }

    public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs e) {
        plugins.forEach(p -> p.beforeDoCheckDataPermission(e));
    }
}
