package ua.belvozo.client;

/** Compact variant of the energy widget. */
public final class CompactEnergyWidgetProvider extends EnergyWidgetProvider {
}
