/*
 * A copy-on-write list of integers, tied when built to the item set held in the final owner field.
 */
package app.linkage;

import java.util.concurrent.CopyOnWriteArrayList;

class IntegerList extends CopyOnWriteArrayList<Integer> {
        
        IntegerList(ItemSet items) {
            super();
            owner = items;
        }
        
        final ItemSet owner;

        @Override
        public boolean add(Integer e) {
            return super.add(e);
        }

    }
