package com.dorsavia.passenger;

/**
 * Handles an action of the main activity.
 */
public interface ActionListener {
   /**
    * Receives one MainActivity.ACTION together with a data string for that action.
    */
   public void onAction(MainActivity.ACTION action, String data);
}
