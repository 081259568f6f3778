/*
 * Holds one booking and converts it between the API's JSON, the device's saved JSON and the
 * request body sent to the server. fromJson and updateFromJson both go through apply, which
 * overwrites only the fields whose keys are present, so a partial JSON patches a booking in place.
 * toJson writes the other way, and its target decides whether identity fields and the full vehicle
 * type are included. copy is a round trip through the persisted form, and PHASE maps the server's
 * lower-case status to an enum and a display string.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.constant.CommonParams;

import org.json.JSONObject;

import java.util.Locale;

import nl.bizdrive.android.passenger.R;

/**
 * A booking. JSON: the API's {id, reference, status, last_modified, pickup, dropoff, pickup_time, passengers,
 * luggage, vehicle_type, payment_method, card_id, notes, voucher, fare, eta}; times in epoch millis.
 */
public class Booking {

    /** the booking's phase; the server's status is the lower-case name */
    public enum PHASE {
        /**
         * Each constant's name is the status text: toStatus lower-cases it and fromString matches
         * it, so renaming a constant changes what is sent and what is recognised.
         */
        DRAFT, INCOMING, ACCEPTED, ARRIVED, STARTED, COMPLETED, CANCELLED;

        /** @return the phase of a server status (any case), null when unknown */
        public static PHASE fromString(String status) {
            // apply stores this result directly, so a status the app does not recognise leaves the
            // booking with a null phase rather than its old one.
            return Json.enumOf(PHASE.class, status);
        }

        public String toStatus() {
            // Locale.US keeps the lower-casing fixed whatever the device language; for example
            // ACCEPTED becomes accepted.
            return name().toLowerCase(Locale.US);
        }

        public int getStringResId() {
            switch (this) {
                case DRAFT:
                    return R.string.booking_phase_draft;
                case INCOMING:
                    return R.string.booking_phase_incoming;
                case ACCEPTED:
                    return R.string.booking_phase_accepted;
                case ARRIVED:
                    return R.string.booking_phase_arrived;
                case STARTED:
                    return R.string.booking_phase_started;
                case COMPLETED:
                    return R.string.booking_phase_completed;
                // Every constant not listed above lands here, which is only CANCELLED; a constant
                // added to PHASE without a case would show the cancelled text.
                default:
                    return R.string.booking_phase_cancelled;
            }
        }
    }

    /**
     * Chooses what toJson writes; only the PERSIST_TO_DEVICE form holds everything fromJson reads
     * back, which copy relies on.
     */
    public enum SERIALIZATION_TARGET {
        /** every field; the vehicle type as an object */
        PERSIST_TO_DEVICE,
        /** the booking request: no id, reference, status, last_modified; vehicle_type = code, fare = {total_cost, currency} */
        SEND_TO_SERVER
    }

    /**
     * Stays null until the server's JSON supplies an id; updateFromJson compares against it to
     * refuse JSON about another booking.
     */
    private String bookingId;
    private String reference;
    private PHASE phase;
    /**
     * Epoch millis of the last change: set on construction and by updateFromJson, and replaced by
     * last_modified whenever the JSON holds a non-null one.
     */
    private Long lastModifiedTs;
    private Address pickup;
    private Address dropoff;
    private Long pickupTime;
    private Integer passengerCount;
    private Integer luggageCount;
    private VehicleType vehicleType;
    private CommonParams.PAYMENT_METHOD paymentMethod;
    private String cardId;
    private String notes;
    private String voucher;
    private Fare fare;
    private Long eta;

    /** an empty draft */
    public Booking() {
        // A new draft stamps its own creation time; fromJson keeps this stamp only when the JSON
        // has no last_modified.
        phase = PHASE.DRAFT;
        lastModifiedTs = System.currentTimeMillis();
    }

    /** @return a new booking request, null without fleet or pickup address */
    public static Booking create(CompanyConfig fleet, Address pickup, Address dropoff, Long pickupTime,
                                 CommonParams.PAYMENT_METHOD method, String cardId, Fare fareEstimate,
                                 Integer passengerCount, Integer luggageCount, PHASE phase, VehicleType vehicleType,
                                 String notes, String voucher) {
        // Only the presence of the fleet is checked; nothing in the configuration is read here.
        if (fleet == null || pickup == null) {
            return null;
        }
        Booking b = new Booking();
        b.pickup = pickup;
        b.dropoff = dropoff;
        b.pickupTime = pickupTime;
        b.paymentMethod = method;
        b.cardId = cardId;
        b.fare = fareEstimate;
        b.passengerCount = passengerCount;
        b.luggageCount = luggageCount;
        // The phase argument replaces the DRAFT set by the constructor and may be null, in which
        // case toJson passes null for status.
        b.phase = phase;
        b.vehicleType = vehicleType;
        b.notes = notes;
        b.voucher = voucher;
        return b;
    }

    /** @return the booking of the JSON (the API's or toJson(PERSIST_TO_DEVICE)), null for null */
    public static Booking fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Booking b = new Booking();
        // Clearing the phase means a JSON without status yields a null phase instead of looking
        // like a draft.
        b.phase = null;
        b.apply(json);
        return b;
    }

    /** @return the id of the booking JSON, null if none */
    public static String getIdFromJson(JSONObject json) {
        return Json.id(json);
    }

    /**
     * updates the fields present in the JSON
     *
     * @param lastModifiedTs the update time, used when the JSON holds no last_modified
     * @return false if the JSON is about another booking
     */
    public boolean updateFromJson(JSONObject json, long lastModifiedTs) {
        String id = getIdFromJson(json);
        // Rejects only when both ids exist and differ: a booking without an id adopts the JSON's
        // id, and a JSON without an id patches any booking.
        if (json == null || (id != null && bookingId != null && !id.equals(bookingId))) {
            return false;
        }
        // Set before apply, so a last_modified in the JSON still wins; an update at time 1000
        // whose JSON says last_modified 900 ends with 900.
        this.lastModifiedTs = lastModifiedTs;
        apply(json);
        return true;
    }

    /**
     * A key present with a JSON null clears the address fields, since optJSONObject gives null and
     * Address.fromJson(null) returns null, whereas last_modified is tested with isNull, so an
     * explicit null there keeps the old time.
     */
    private void apply(JSONObject j) {
        bookingId = j.has("id") ? Json.str(j, "id") : bookingId;
        reference = j.has("reference") ? Json.str(j, "reference") : reference;
        phase = j.has("status") ? PHASE.fromString(Json.str(j, "status")) : phase;
        lastModifiedTs = j.isNull("last_modified") ? lastModifiedTs : Json.lng(j, "last_modified");
        pickup = j.has("pickup") ? Address.fromJson(j.optJSONObject("pickup")) : pickup;
        dropoff = j.has("dropoff") ? Address.fromJson(j.optJSONObject("dropoff")) : dropoff;
        pickupTime = j.has("pickup_time") ? Json.lng(j, "pickup_time") : pickupTime;
        passengerCount = j.has("passengers") ? Json.integer(j, "passengers") : passengerCount;
        luggageCount = j.has("luggage") ? Json.integer(j, "luggage") : luggageCount;
        if (j.has("vehicle_type")) {
            JSONObject type = j.optJSONObject("vehicle_type");
            String code = Json.str(j, "vehicle_type");
            // An object is a full vehicle type as persisted; a string passing Json.has is a bare
            // code, turned into a type that uses the code for its first three constructor
            // arguments; any other value clears the type.
            vehicleType = type != null ? VehicleType.fromJson(type)
                    : Json.has(code) ? new VehicleType(code, code, code, null, null, true) : null;
        }
        paymentMethod = j.has("payment_method")
                ? Json.enumOf(CommonParams.PAYMENT_METHOD.class, Json.str(j, "payment_method")) : paymentMethod;
        cardId = j.has("card_id") ? Json.str(j, "card_id") : cardId;
        notes = j.has("notes") ? Json.str(j, "notes") : notes;
        voucher = j.has("voucher") ? Json.str(j, "voucher") : voucher;
        // A fare value that is not an object reaches Fare.fromJson as null.
        fare = j.has("fare") ? Fare.fromJson(j.optJSONObject("fare")) : fare;
        eta = j.has("eta") ? Json.lng(j, "eta") : eta;
    }

    public JSONObject toJson(SERIALIZATION_TARGET target) {
        // Only the persisted form carries id, reference, last_modified and the whole vehicle type,
        // all of which apply reads back.
        boolean persist = target == SERIALIZATION_TARGET.PERSIST_TO_DEVICE;
        JSONObject j = new JSONObject();
        if (persist) {
            Json.put(j, "id", bookingId);
            Json.put(j, "reference", reference);
            Json.put(j, "status", phase == null ? null : phase.toStatus());
            Json.put(j, "last_modified", lastModifiedTs);
        } else {
            Json.put(j, "status", phase == null ? null : phase.toStatus()); // a DRAFT stays a draft on the server
        }
        Json.put(j, "pickup", pickup == null ? null : pickup.toJson());
        Json.put(j, "dropoff", dropoff == null ? null : dropoff.toJson());
        Json.put(j, "pickup_time", pickupTime);
        Json.put(j, "passengers", passengerCount);
        Json.put(j, "luggage", luggageCount);
        if (vehicleType != null) {
            // The request carries just the code, while the device keeps the whole object so apply
            // can rebuild it with VehicleType.fromJson.
            Json.put(j, "vehicle_type", persist ? vehicleType.toJson() : vehicleType.getCode());
        }
        Json.put(j, "payment_method", paymentMethod);
        Json.put(j, "card_id", cardId);
        Json.put(j, "notes", notes);
        Json.put(j, "voucher", voucher);
        if (fare != null) {
            JSONObject f = fare.toJson();
            if (!persist) {
                // The request omits the formatted total; the persisted form keeps it so a restored
                // booking can still show it.
                f.remove("formatted_total_cost");
            }
            Json.put(j, "fare", f);
        }
        // Json.put returns the object it was given, so the last put doubles as the result.
        return Json.put(j, "eta", eta);
    }

    /** @return a deep copy */
    public Booking copy() {
        // Any data toJson does not write is lost: an Address made from a place result comes back
        // without its details, since Address.toJson writes only lat, lng and text.
        return fromJson(toJson(SERIALIZATION_TARGET.PERSIST_TO_DEVICE));
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getReference() {
        return reference;
    }

    public Long getLastModifiedTs() {
        return lastModifiedTs;
    }

    public PHASE getPhase() {
        return phase;
    }

    public void setPhase(PHASE phase) {
        this.phase = phase;
    }

    public boolean hasPickupAddress() {
        return pickup != null;
    }

    public Address getPickupAddress() {
        return pickup;
    }

    public void setPickupAddress(Address pickup) {
        this.pickup = pickup;
    }

    public boolean hasDropoffAddress() {
        return dropoff != null;
    }

    public Address getDropoffAddress() {
        return dropoff;
    }

    public void setDropoffAddress(Address dropoff) {
        this.dropoff = dropoff;
    }

    /** @return the pickup time (epoch millis), null for as soon as possible */
    public Long getPickupTime() {
        return pickupTime;
    }

    /**
     * The string fields are tested with Json.has, as Address.hasText is, while the object and
     * number fields below just test for null.
     */
    public boolean hasNotes() {
        return Json.has(notes);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean hasVoucher() {
        return Json.has(voucher);
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucherCode(String code) {
        this.voucher = code;
    }

    public boolean hasCardId() {
        return Json.has(cardId);
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean hasVehicleType() {
        return vehicleType != null;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public boolean hasPassengerCount() {
        return passengerCount != null;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    public boolean hasLuggageCount() {
        return luggageCount != null;
    }

    public Integer getLuggageCount() {
        return luggageCount;
    }

    public void setLuggageCount(Integer luggageCount) {
        this.luggageCount = luggageCount;
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null;
    }

    public CommonParams.PAYMENT_METHOD getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(CommonParams.PAYMENT_METHOD paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /** @return the fare (estimate or the server's), or null */
    public Fare getFare() {
        return fare;
    }

    public boolean hasEta() {
        return eta != null;
    }

    /** @return the estimated pickup time (epoch millis), or null */
    public Long getEta() {
        return eta;
    }

    public void setEta(Long eta) {
        this.eta = eta;
    }

    @Override
    public String toString() {
        // For logs; a missing id, reference or phase prints as null.
        return "Booking " + bookingId + " (" + reference + ", " + phase + ")";
    }
}
