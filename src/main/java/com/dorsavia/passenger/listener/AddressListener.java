package com.dorsavia.passenger.listener;

import com.dorsavia.passenger.model.Address;

/**
 * Receives the address found for a location.
 */
public interface AddressListener {

    /**
     * @param address the address found, or null when none was found
     */
    void onAddressReceived(Address address);
}
