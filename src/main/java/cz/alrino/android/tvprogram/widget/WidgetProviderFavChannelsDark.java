/*
 * A dark-coloured variant that the base provider detects by its class.
 */
package cz.alrino.android.tvprogram.widget;

public class WidgetProviderFavChannelsDark extends WidgetProviderFavChannels {

}
