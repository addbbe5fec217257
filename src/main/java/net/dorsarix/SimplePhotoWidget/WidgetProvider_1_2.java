/*
 * Adds nothing; every callback and rendering step comes from WidgetProviderBase.
 */
package net.dorsarix.SimplePhotoWidget;

public class WidgetProvider_1_2 extends WidgetProviderBase {
}
