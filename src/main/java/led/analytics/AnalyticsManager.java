/*
 * Forwards analytics hits from scripted data to Google Analytics trackers. Tracker state lives in
 * static fields, so every AnalyticsTracking shares one tracker list. initTrackers builds that list
 * from a configuration map, and sendHit flattens an event map into string pairs and sends it to
 * each tracker. Hits sent before a successful initTrackers are dropped.
 */
package led.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataMap;
import led.core.LedData.LedDataString;
import led.core.ScopedElement;
import led.util.PathResolver;

public class AnalyticsManager extends InstanceFactory
{
	public static GoogleAnalytics analytics;
	public static ArrayList<Tracker> trackers;
	private static LedDataMap analyticsConfig;

	@Override
	public Instance instantiate(LedData data, Instance binding)
	{
		AnalyticsTracking manager = new AnalyticsTracking(this, data, binding);
		manager.initialize();
		return manager;
	}

	public static class AnalyticsTracking extends ScopedElement
	{

		public AnalyticsTracking(InstanceFactory factory, LedData data, Instance binding)
		{
			super(factory, data, binding);
		}

		@Override
		public PathResolver.Match getMatchFor(String pathString)
		{
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new java.util.ArrayList<Object>();
		}

		public void sendHit(LedData eventData)
		{
			// Data that is not a map is ignored. Each value is read as a string, so an event map
			// with one key becomes a HashMap with one string entry.
			if (eventData instanceof LedDataMap)
			{
				LedDataMap eventMap = (LedDataMap) eventData;
				HashMap<String, String> eventMap2 = new HashMap<String, String>();

				for (String key : eventMap.getKeys())
				{
					eventMap2.put(key, eventMap.getString(key));
				}

				sendToTrackers(eventMap2);
			}
		}

		public void sendToTrackers(HashMap<String, String> hashMap)
		{

			// trackers stays null until initTrackers succeeds, so this does nothing before then.
			if (trackers != null)
			{
				for (Tracker tracker : trackers)
				{
					tracker.send(hashMap);
				}
			}

		}

		public void initTrackers(LedData ledData)
		{

			// The main activity serves as the analytics context. Without it, or when the config is
			// not a map, the call changes nothing.
			if ((ledData instanceof LedDataMap) && GuiGlobals.getMessageHandler() != null)
			{
				AnalyticsManager.analyticsConfig = (LedDataMap) ledData;

				analytics = GoogleAnalytics.getInstance(GuiGlobals.getMessageHandler());
				analytics.a(15);

				// Each successful call replaces the whole tracker list, so calling init again does
				// not duplicate trackers.
				trackers = new ArrayList<Tracker>();

				if (analyticsConfig != null && analyticsConfig.getFirstNode("analyticsIds") != null)
				{
					// Only entries named Google under the first analyticsIds node are used, and
					// only string values become tracker ids; other types are skipped.
					List<Object> trackKeys = analyticsConfig.getFirstNode("analyticsIds").collectValues("Google");
					if (trackKeys != null)
					{
						for (Object trackKey : trackKeys)
						{

							if (trackKey instanceof LedDataString)
							{

								String trackKeyString = ((LedDataString) trackKey).getText();

								Tracker trackr = AnalyticsManager.analytics.newTracker(trackKeyString);

								trackr.a(true);
								trackr.b(true);

								trackers.add(trackr);
							}
						}
					}
				}
			}
		}

	}
}
