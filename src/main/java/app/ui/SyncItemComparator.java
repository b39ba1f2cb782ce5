/*
 * Orders SelectableElement items by subname, ignoring case. Any other item type throws
 * ClassCastException, and a null subname throws NullPointerException. The synchronizer argument is
 * not used.
 */
package app.ui;

import com.sylerio.plaguemanagement.SynchronizeBase;

import java.util.Comparator;

public class SyncItemComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        SynchronizeBase.SelectableElement obj1 = (SynchronizeBase.SelectableElement)lhs;
        SynchronizeBase.SelectableElement obj2 = (SynchronizeBase.SelectableElement)rhs;
        
        return (obj1.subname.compareToIgnoreCase(obj2.subname));
    }

    public SyncItemComparator(SynchronizeBase synchronizer) { }

}
