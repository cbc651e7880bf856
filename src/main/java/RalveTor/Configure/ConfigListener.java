package RalveTor.Configure;

import java.util.EventObject;

/**
 * Told when a configuration table or pane gains its first pending change, and when its pending
 * changes are gone again (saved, cancelled or edited back).
 */
public interface ConfigListener {
    void onChangeMade(EventObject evt);

    void onChangesUndone(EventObject evt);
}
