/*
 * Groups one or more controls under a tool that can be switched on and off and attached to a map.
 * Requests to activate or deactivate controls pass through only while the tool is active.
 * asignToMap fires the onControlActivate hook when any of its controls is already active, and
 * subclasses override the empty hooks to respond.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

/**  Clase base que define el comportamiento del mapa con respecto a una o varias acciones del usuario.
 * En su forma mas simple se define el tipo de respuesta del mapa al evento del usuario, ante una determinada
 * conducta del mismo
 * */
public class Tool {

    public ArrayList<Control> _controls = new ArrayList<Control>();
    public boolean _active = true;
    public boolean _isGraphic = false;
    public  Map    _map = null;

    /**
     * Registers both ways: the control is added here and told about this tool through addTool.
     */
    public Tool(Control c) {
        super();
        _controls.add(c);
        c.addTool(this);
    }

    public Tool() {
        super();
    }

    public void activate() {
        _active = true;
    }

    /**
     * Does nothing while the tool is inactive; otherwise an index outside the list makes the
     * ArrayList throw.
     */
    public void activateControl(int i) {
        if (_active) {
            Control c = _controls.get(i);
            c.activate();
        }
    }

    public void activateControls() {
        if (_active) {
            int n = _controls.size();
            for (int i = 0; i < n; i++) {
                Control c = _controls.get(i);
                c.activate();
            }
        }
    }

    public void addControl(Control c) {
        _controls.add(c);
        c.addTool(this);

    }

    /**
     * The first map assigned is kept. Later calls do not replace it, but they still run the
     * activation check.
     */
    public void asignToMap(Map map) {
        if (_map == null)
            _map = map;
        if (this.isControlActivated()) {
            onControlActivate();
        }
    }

    public void deactivate() {
        _active = false;
    }

    public void deactivateControl(int i) {
        if (_active) {
            Control c = _controls.get(i);
            c.deactivate();
        }
    }

    public void deactivateControls() {
        if (_active) {
            int n = _controls.size();
            for (int i = 0; i < n; i++) {
                Control c = _controls.get(i);
                c.deactivate();
            }
        }
    }

    public void destroy() {

    }

    public Control getControl(int index) {
        return _controls.get(index);
    }

    public Map getMap() {
        return _map;
    }

    public int getNumControls() {
        return _controls.size();
    }

    public boolean isActivated() {
        return _active;
    }

    /**
     * Stops at the first active control; returns false for an empty list.
     */
    public boolean isControlActivated() {
        int n = _controls.size();
        boolean active = false;
        for (int i = 0; (i < n && !active); i++) {
            active = _controls.get(i).isActivated();
        }
        return active;
    }

    public boolean isGraphic() {
        return _isGraphic;
    }

    public void onControlActivate() {

    }

    public void onControlDeactivate() {

    }

    /**
     * Only this tool's list changes; nothing is called on the removed control.
     */
    public boolean removeControl(int index) {
        if (index >= 0 && index < _controls.size()) {
            _controls.remove(index);
            return true;
        }
        return false;
    }

}
