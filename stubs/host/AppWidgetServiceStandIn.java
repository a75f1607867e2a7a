/*
 * Stand-in for the phone's app widget service (a host part): Robolectric's AppWidgetManager keeps
 * views per widget id, but drops an update addressed to a provider. This hands such an update to
 * each widget placed for that provider, as the home screen's service does.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class AppWidgetServiceStandIn extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
