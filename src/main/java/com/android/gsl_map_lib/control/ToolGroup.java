/*
 * Groups tools so that the visibility of its graphic tools follows the group's active state.
 * Activating the group shows every GraphicTool in the list, and deactivating it hides them. A tool
 * inserted later takes the group's current state. When _alwaysOnTop is set at the time the map is
 * attached, a listener brings each graphic tool's image view to the front whenever an
 * "addoverlayedelement" event fires.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;
import com.android.gsl_map_lib.tool.GraphicTool;

import java.util.ArrayList;

public class ToolGroup extends Control {
	
	/**
	 * The list-taking constructors keep the caller's list object, so later changes made by either
	 * side are seen by the group.
	 */
	public ArrayList<Tool> _toolList = new ArrayList<Tool>();
	/**
	 * This flag is read only inside setMap, so setAlwaysOnTop must be called before the map is
	 * attached to have any effect.
	 */
	public boolean _alwaysOnTop = true;
	
	public ToolGroup(){
		super();
		_isToggle = true;
	}
	
	public ToolGroup(ArrayList<Tool> toolList){
		super();
		_toolList = toolList;
		_isToggle = true;
	}
	
	public ToolGroup(boolean active){
		super(active);
		_isToggle = true;
	}
	
	public ToolGroup(boolean active, ArrayList<Tool> toolList) {
		super(active);
		_toolList = toolList;
		_isToggle = true;
	}
	
	public void activate() {
		super.activate();
		
		// The tool count is read once. The loop assumes the list is not changed while it runs.
		int numTools = _toolList.size();
		
		for(int i = 0; i < numTools; i++){
			Tool tool = _toolList.get(i);
			if(tool instanceof GraphicTool){
				((GraphicTool)tool).setVisibility(true);
			}
		}
	}
	
	public void deactivate(){
		super.deactivate();
		
		int numTools = _toolList.size();
		
		for(int i = 0; i < numTools; i++){
			Tool tool = _toolList.get(i);
			if(tool instanceof GraphicTool){
				((GraphicTool)tool).setVisibility(false);
			}
		}
	}
	
	public void insertTool(Tool tool){
		// A tool that is already in the list is ignored, which keeps tools from being duplicated.
		if(_toolList.indexOf(tool) < 0){
			_toolList.add(tool);
			// Without a map, visibility is not set here. For example, a tool inserted into an
			// active group before setMap keeps whatever visibility it already had.
			if(_map != null && tool instanceof GraphicTool){
				((GraphicTool)tool).setVisibility(_active);
			}
		}
			
	}
	
	public void setAlwaysOnTop(boolean onTop){
		_alwaysOnTop = onTop;
	}
	
	public void setMap(Map m){
		super.setMap(m);
		
		// The listener sees the live _toolList, so tools inserted after setMap are also brought to
		// the front.
		if(_alwaysOnTop){
			ActionListener opacityHandler = new ActionListener(){
				
				public boolean actionPerformed(Event e){
					String type = e.getType();

					if(type.compareTo("addoverlayedelement") == 0){
						// Keep the graphic tools above newly overlayed elements
						int numTools = _toolList.size();

						for(int i = 0; i < numTools; i++){
							Tool tool = _toolList.get(i);
							if(tool instanceof GraphicTool){
								((GraphicTool)tool).getImageView().bringToFront();
							}
						}
					}
					
					return false;
				}
			};
			
			// The listener is registered on each call to setMap, and it subscribes only to
			// "addoverlayedelement".
			_map.getEvents().register(opacityHandler,"addoverlayedelement");
		}
	}
	
	
}
