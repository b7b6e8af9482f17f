/*
 * Starts the console by printing every reported response to standard output and initializing the
 * panel on the first COM port number found.
 */
package com.lordarex;

import com.lordarex.serialPortCommunication.rxview_consolecom_old.ReceiveCommandRxOld;
import com.lordarex.serialPortCommunication.rxview_consolecom_old.RxPanelInitializationOld;

import java.util.List;

public class Main {
    public static void main(String[] args) {
        RxPanelInitializationOld rxPanelInitializationOld = RxPanelInitializationOld.getInstance();
        ReceiveCommandRxOld.getInstance().setResponseHandler(System.out::println);
        List<Integer> availableList = rxPanelInitializationOld.getAvailablePorts();
        // getFirst throws NoSuchElementException when no COM port was found.
        rxPanelInitializationOld.initialize(availableList.getFirst());
    }
}
