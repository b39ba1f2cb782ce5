/*
 * Keeps a map in step with one target projection. Activating the control switches the map to that
 * projection. Its tools are activated when the map's projection equals the target and deactivated
 * otherwise. That check runs when a tool is added, when the map is attached, and on each
 * "changeprojection" event the map reports.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

public class ChangeProjection extends Control{
    public boolean _isToggle = true;
    public boolean _isExcluder = false;
    public String _projection;

    public ChangeProjection(String projection) {
        super();
        _projection = projection;
    }

    /**
     * Does nothing until a map is attached. The projection string is passed to the map unchanged.
     */
    public void _changeProjection() {
        if (_map != null) {
            _map.changeProjection(_projection);
        }
    }

    @Override
    public void activate() {
        // Tools are activated here after the map switch, even when no map is attached and the
        // projection could not change.
        super.activate();
        _changeProjection();
        for (int idx = 0, len = _tools.size(); idx < len; idx++) {
            _tools.get(idx).onControlActivate();
        }

    }

    @Override
    public void addTool(Tool tool) {
        super.addTool(tool);
        // Compares against the map's current projection; tools added before the map is attached
        // are synced by setMap instead.
        if (_map == null) {
            return;
        }
        if (_projection.compareTo(_map.getProjection()) != 0) {
            tool.onControlDeactivate();
        } else {
            tool.onControlActivate();
        }
    }

    public java.lang.String getProjection() {
        return _projection;
    }

    @Override
    public void setMap (final Map map) {
        super.setMap(map);
        // Relies on _map being non-null after super.setMap, since it is dereferenced here.
        // compareTo returns 0 only for equal strings, so with target "A" and map projection "B"
        // all tools are deactivated.
        if (_projection.compareTo(_map.getProjection()) != 0) {
            for (int idx = 0, len = _tools.size(); idx < len; idx++) {
                _tools.get(idx).onControlDeactivate();
            }
        } else {
            for (int idx = 0, len = _tools.size(); idx < len; idx++) {
                _tools.get(idx).onControlActivate();
            }
        }

        // Repeats the same equality check whenever the map later reports a projection change, so
        // the tools follow later projection switches.
        ActionListener _actionListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().compareTo("changeprojection") == 0) {
                    if (_projection.compareTo(_map.getProjection()) != 0) {
                        for (int idx = 0, len = _tools.size(); idx < len; idx++) {
                            _tools.get(idx).onControlDeactivate();
                        }
                    } else {
                        for (int idx = 0, len = _tools.size(); idx < len; idx++) {
                            _tools.get(idx).onControlActivate();
                        }
                    }
                }
                return false;
            }
        };
        map.getEvents().register(_actionListener,"changeprojection");
    }

    public void setProjection(java.lang.String projection) {
        _projection = projection;
    }
}
