/*
 * Holds entries and groups in maps keyed by their names, so adding a second item with the same
 * name replaces the first. Group membership is found by scanning every entry and comparing its
 * group name.
 */
package evbetra.app.speakerlouder90.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemRegistry {
    Map<String,AppGroup> groups=new HashMap<>();
    Map<String,OwnedItem> entries=new HashMap<>();

    ItemRegistry(){

    }
    void addEntry(OwnedItem entry){
        entries.put(entry.getName(),entry);
    }
    void addGroup(AppGroup group){
        groups.put(group.getName(),group);
    }

    List<String> getEntryNamesInGroup(String name) {
        List<String> e=new ArrayList<>();

        for (OwnedItem p:entries.values()){
            // Result order follows the hash map and is not fixed.
            if (p.getGroup().equals(name))
                e.add(p.getName());
        }
        return e;
    }

    public List<OwnedItem> getEntries(){
        // Returns a fresh list; changing it does not touch the registry.
        return new ArrayList<>(entries.values());
    }
}
