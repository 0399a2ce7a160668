/*
 * Turns the user's selected paths and the currently available paths into three unmodifiable sets:
 * selected, ready (selected and available) and unavailable (selected but not available), plus the
 * texts built from them. fromSnapshot builds both input sets from ConnectionNetworks status
 * entries. Available paths that were not selected are dropped. Name lists always follow enum
 * declaration order, not input order.
 */
package com.zenretec.amazingfastbrowsing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Presentation logic for the selected and available connections. */
final class ConnectionSummary {
    final Set<ConnectionSelection.Path> selectedPaths;
    final Set<ConnectionSelection.Path> readyPaths;
    final Set<ConnectionSelection.Path> unavailablePaths;
    final int selectedCount;
    final int readyCount;

    /**
     * Copies into a new EnumSet first because EnumSet.copyOf accepts an empty EnumSet but rejects
     * an empty plain collection. For example, selected {WIFI, CELLULAR} with available {WIFI, USB}
     * gives ready {WIFI} and unavailable {CELLULAR}.
     */
    private ConnectionSummary(Set<ConnectionSelection.Path> selected,
            Collection<ConnectionSelection.Path> available) {
        EnumSet<ConnectionSelection.Path> selectedCopy =
                EnumSet.noneOf(ConnectionSelection.Path.class);
        selectedCopy.addAll(selected);
        EnumSet<ConnectionSelection.Path> readyCopy = EnumSet.copyOf(selectedCopy);
        readyCopy.retainAll(available);
        EnumSet<ConnectionSelection.Path> missingCopy = EnumSet.copyOf(selectedCopy);
        missingCopy.removeAll(readyCopy);

        selectedPaths = Collections.unmodifiableSet(selectedCopy);
        readyPaths = Collections.unmodifiableSet(readyCopy);
        unavailablePaths = Collections.unmodifiableSet(missingCopy);
        selectedCount = selectedCopy.size();
        readyCount = readyCopy.size();
    }

    static ConnectionSummary from(Set<ConnectionSelection.Path> selected,
            Collection<ConnectionSelection.Path> available) {
        return new ConnectionSummary(selected, available);
    }

    static ConnectionSummary fromSnapshot(List<ConnectionNetworks.Status> snapshot) {
        EnumSet<ConnectionSelection.Path> selected =
                EnumSet.noneOf(ConnectionSelection.Path.class);
        EnumSet<ConnectionSelection.Path> available =
                EnumSet.noneOf(ConnectionSelection.Path.class);
        for (ConnectionNetworks.Status status : snapshot) {
            if (status.selected) selected.add(status.path);
            if (status.available) available.add(status.path);
        }
        return from(selected, available);
    }

    /**
     * These display names differ from Path.label for Wi-Fi, cellular and Bluetooth; USB and
     * Ethernet reuse Path.label.
     */
    static String label(ConnectionSelection.Path path) {
        return switch (path) {
            case WIFI -> "Wi-Fi 1";
            case WIFI2 -> "Wi-Fi 2";
            case CELLULAR -> "Mobile data";
            case BLUETOOTH -> "Bluetooth tethering";
            case USB, ETHERNET -> path.label;
        };
    }

    /**
     * Joins names as an English list. One gives "Wi-Fi 1", two give "Wi-Fi 1 and Mobile data",
     * three give "Wi-Fi 1, Mobile data and USB tethering", and none gives an empty string.
     */
    static String names(Collection<ConnectionSelection.Path> paths) {
        List<String> labels = Arrays.stream(ConnectionSelection.Path.values())
                .filter(paths::contains)
                .map(ConnectionSummary::label)
                .toList();
        if (labels.isEmpty()) return "";
        if (labels.size() == 1) return labels.get(0);
        return String.join(", ", labels.subList(0, labels.size() - 1))
                + " and " + labels.get(labels.size() - 1);
    }

    String selectionText() {
        if (selectedCount == 0) return "Automatic · Android chooses";
        return names(selectedPaths);
    }

    String availabilityText() {
        if (selectedCount == 0) return "Automatic connection";
        // For example, two selected with one ready gives "1 of 2 active".
        return readyCount + " of " + selectedCount + " active";
    }

    String readyNames() { return names(readyPaths); }

    String unavailableNames() { return names(unavailablePaths); }

    boolean hasUnavailable() { return !unavailablePaths.isEmpty(); }

    /**
     * For example, CELLULAR missing with WIFI ready gives "Mobile data is unavailable. Deselect it
     * to use only Wi-Fi 1." When nothing is ready, it asks the user to reconnect or edit their
     * choices instead.
     */
    String unavailableWarning() {
        if (!hasUnavailable()) return "";
        String missing = unavailableNames()
                + (unavailablePaths.size() == 1 ? " is" : " are") + " unavailable.";
        if (readyCount == 0) {
            return missing + " Reconnect a selected connection or edit your choices.";
        }
        return missing + " Deselect "
                + (unavailablePaths.size() == 1 ? "it" : "them")
                + " to use only " + readyNames() + ".";
    }

    /**
     * The checks run in order: no selection means Android chooses the path, and a selection with
     * nothing ready means downloads wait.
     */
    String transferText() {
        if (selectedCount == 0) return "Downloads use Android’s automatic connection.";
        if (readyCount == 0) return "Downloads wait for a selected connection.";
        return "Downloads can use " + readyNames() + ".";
    }
}
