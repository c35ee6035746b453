/*
 * Links an existing keyed entry to an emitter, forming a singly linked chain through next.
 */
package app.linkage;

class PendingPair
{
    KeyedEntry owner;
    AbstractEmitter mapping;
    PendingPair next = null;
    
    PendingPair(KeyedEntry existingEntry, AbstractEmitter mappingRef) {
        this.owner = existingEntry;
        this.mapping = mappingRef;
    }
}
