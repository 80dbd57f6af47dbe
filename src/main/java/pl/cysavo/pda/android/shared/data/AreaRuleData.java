/*
 * Base for area rules that are also drawn on the map. It keeps the entry and exit names in the
 * event's EventName and ComplementaryEventName, marks new rules with generation mode mask 0x08,
 * and derives border, stroke and fill colors from the rule action. Its map answers are fixed:
 * positioned, visible at any zoom, z-index 0, not selectable and not selected.
 */
package pl.cysavo.pda.android.shared.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.map.overlay.MapObject;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public abstract class AreaRuleData extends RuleData implements MapObject {

	private boolean strokeEnabled = true;

	public AreaRuleData(int vehicleId, String vehicleImei, String complementaryName, ClientRuleAction action) {
		super(vehicleId, vehicleImei, action);
		// The entry name starts as the vehicle IMEI, and setInName can replace it later.
		this.eventData.EventName = vehicleImei;
		this.eventData.ComplementaryEventName = complementaryName;
		this.eventData.EventGenerationModeMask = 0x08;
	}

	public AreaRuleData(DbEventData event) {
		super(event);
	}

	public static Drawable getBorderDrawable(Context context, ClientRuleAction action) {
		// Alarm and Warning each get their own dotted border; any other action, null included,
		// falls through to the virtual border.
		return action == ClientRuleAction.Alarm
			? ResourceCache.getDrawable(context, AppResources.Drawable2.alarm_dotted_border)
			: action == ClientRuleAction.Warning
			? ResourceCache.getDrawable(context, AppResources.Drawable2.warning_dotted_border)
			: ResourceCache.getDrawable(context, AppResources.Drawable2.virtual_dotted_border);
	}

	// Action color with its alpha lowered for the fill
	public int getFillColor(Context context) {
		// E.g. an opaque 0xFFRRGGBB action color becomes 0x77RRGGBB, with the RGB part untouched.
		return getActionColor(context, getAction().getValue()) - 0x88000000;
	}

	public String getInName() {
		return this.eventData.EventName;
	}

	public String getOutName() {
		return this.eventData.ComplementaryEventName;
	}

	public int getStrokeColor(Context context) {
		return getActionColor(context, getAction().getValue());
	}

	@Override
	public int getZIndex() {
		return 0;
	}

	@Override
	public boolean hasPosition() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isVisible(boolean inDraggingMode, int zoomLevel) {
		return true;
	}

	public void setInName(String inName) {
		this.eventData.EventName = inName;
	}

	public void setOutName(String outName) {
		this.eventData.ComplementaryEventName = outName;
	}

	public void setSelectable(boolean value) {
		throw new RuntimeException("Selectable areas are currently not supported");
	}

	@Override
	public void setSelected(boolean value) {
		throw new RuntimeException("Settings selected value is currently not supported");
	}

	/**
	 * Outlines are on by default; this only switches the flag that useStroke reports.
	 */
	public void setUseStroke(boolean enabled) {
		this.strokeEnabled = enabled;
	}

	@Override
	public boolean supportsDynamicMapActions() {
		return false;
	}

	public boolean useStroke() {
		return this.strokeEnabled;
	}

	@Override
	public int visibleFromZoom(boolean inDraggingMode) {
		return -1;
	}
}
