/*
 * Holds the trimmed settlement, street and house a form is pre-filled with, plus the pin flag.
 * of() derives them from a geocoded place, keeping only as much as the precision level vouches
 * for.
 */
package ua.belvozo.client;

/**
 * Settlement, street and house a form gets pre-filled with from a place, and the precision gate
 * deciding how much of the place is applied.
 */
final class GeoPrefill {

    /** Settlement name, or "". */
    final String settlement;
    /** Street name, or "". */
    final String street;
    /** House number, or "". */
    final String house;
    /** Whether the prefill is pinned. */
    final boolean pin;

    /**
     * Nulls become "" and values are trimmed, so callers can test emptiness instead of null.
     */
    GeoPrefill(String settlement, String street, String house, boolean pin) {
        this.settlement = settlement == null ? "" : settlement.trim();
        this.street = street == null ? "" : street.trim();
        this.house = house == null ? "" : house.trim();
        this.pin = pin;
    }

    /**
     * Precision gate: applies the place's settlement, street and house only as far as the precision
     * confirms them; a region-only place yields an empty prefill. The street is taken only when the
     * place has one, the house only when it is a valid house number.
     */
    static GeoPrefill of(GeoSource.Place place, GeoTrust.Precision precision, boolean pin) {
        // Each level requires the one before it. With HOUSE precision and house "12-14", houseCore
        // rejects the house, so settlement and street are filled and house stays empty.
        boolean settlement = precision != GeoTrust.Precision.REGION;
        boolean street = settlement && precision != GeoTrust.Precision.SETTLEMENT && !place.street.isEmpty();
        boolean house = street && precision == GeoTrust.Precision.HOUSE && GeoMatch.houseCore(place.house) != null;
        return new GeoPrefill(settlement ? place.locality : "", street ? place.street : "", house ? place.house : "", pin);
    }
}
