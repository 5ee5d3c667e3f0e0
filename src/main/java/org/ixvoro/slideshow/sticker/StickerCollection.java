/*
 * Holds sticker items grouped by their type code. Types 1, 2 and 3 append to lists, while types 4
 * and 5 each occupy a single slot that a later item of the same type overwrites. Reads either
 * address one bucket by type, or, for any other type code, use a flat index that runs through the
 * primary list, the secondary list, the extra list and then the two slots, skipping empty slots.
 * sizeByType(0) returns the length of that flat view. Lookup and removal by textId search in the
 * same order and stop at the first match.
 */
package org.ixvoro.slideshow.sticker;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.useless.ISticker;

public class StickerCollection implements ISticker {
    /**
     * The two package-private lists are not final, so every method null-checks them; the extra
     * list and the slot array are final and set in the constructor.
     */
    List<StickerItem> primaryList;
    List<StickerItem> secondaryList;
    private final List<StickerItem> extraList;
    /**
     * Index 0 holds the type 4 item and index 1 the type 5 item; null means the slot is empty.
     */
    private final StickerItem[] fixedSlots;

    public StickerCollection() {
        this.primaryList = new ArrayList<>();
        this.secondaryList = new ArrayList<>();
        this.extraList = new ArrayList<>();
        this.fixedSlots = new StickerItem[2];
    }

    /**
     * Null items and type codes outside 1 to 5 are dropped silently, as is a type 1 or 2 item
     * whose list is null. Lists keep duplicates, but a second type 4 or 5 item replaces the first.
     */
    public void add(StickerItem item) {
        if(item != null) {
            if(item.type == 1 && this.primaryList != null) {
                this.primaryList.add(item);
            } else if(item.type == 2 && this.secondaryList != null) {
                this.secondaryList.add(item);
            } else if(item.type == 3) {
                this.extraList.add(item);
            } else if(item.type == 4) {
                this.fixedSlots[0] = item;
            } else if(item.type == 5) {
                this.fixedSlots[1] = item;
            }

        }
    }

    public StickerItem get(int index) {
        return this.getByType(index, 0);
    }

    /**
     * Types 4 and 5 ignore the index entirely, even a negative one. For other types a negative or
     * out-of-range index gives null.
     */
    public StickerItem getByType(int index, int type) {
        if(type == 4) {
            return this.fixedSlots[0];
        } else if(type == 5) {
            return this.fixedSlots[1];
        } else if(index < 0) {
            return null;
        } else if(type == 1) {
            if(this.primaryList != null && index < this.primaryList.size()) {
                return this.primaryList.get(index);
            }
        } else if(type == 2) {
            if(this.secondaryList != null && index < this.secondaryList.size()) {
                return this.secondaryList.get(index);
            }
        } else if(type == 3) {
            if(index < this.extraList.size()) {
                return this.extraList.get(index);
            }
        } else {
            // Any other type walks all lists in order, then the two fixed slots
            if(this.primaryList != null) {
                if(index < this.primaryList.size()) {
                    return this.primaryList.get(index);
                }

                index -= this.primaryList.size();
            }

            if(this.secondaryList != null) {
                if(index < this.secondaryList.size()) {
                    return this.secondaryList.get(index);
                }

                index -= this.secondaryList.size();
            }

            if(index < this.extraList.size()) {
                return this.extraList.get(index);
            }

            // Worked example: with 3 primary, 2 secondary and 1 extra item and both slots filled,
            // index 6 becomes 6-3-2-1=0 here and returns fixedSlots[0]. Index 7 becomes 1, is not
            // below the first slot's count of 1, drops to 0, and returns fixedSlots[1].
            index -= this.extraList.size();
            byte none = 0;
            byte slotCount = none;
            // An empty first slot counts as zero, so the remaining index moves straight on to the
            // second slot.
            if(this.fixedSlots[0] != null) {
                slotCount = 1;
            }

            if(index < slotCount) {
                return this.fixedSlots[0];
            }

            index -= slotCount;
            slotCount = none;
            if(this.fixedSlots[1] != null) {
                slotCount = 1;
            }

            if(index < slotCount) {
                return this.fixedSlots[1];
            }
        }

        return null;
    }

    public int size() {
        return this.sizeByType(0);
    }

    /**
     * Type codes other than 0 to 5 return 0 here, even though getByType treats them as the flat
     * view.
     */
    public int sizeByType(int type) {
        if(type == 1) {
            if(this.primaryList != null) {
                return this.primaryList.size();
            }
        } else if(type == 2) {
            if(this.secondaryList != null) {
                return this.secondaryList.size();
            }
        } else {
            if(type == 3) {
                return this.extraList.size();
            }

            if(type == 4) {
                if(this.fixedSlots[0] == null) {
                    return 0;
                }

                return 1;
            }

            if(type == 5) {
                if(this.fixedSlots[1] == null) {
                    return 0;
                }

                return 1;
            }

            // Adds the list sizes plus one per filled slot, matching the indexes getByType(index,
            // 0) can reach; for the example above this is 3+2+1+1+1=8.
            if(type == 0) {
                int size;
                if(this.primaryList != null) {
                    size = this.primaryList.size() + 0;
                } else {
                    size = 0;
                }

                int count = size;
                if(this.secondaryList != null) {
                    count = size + this.secondaryList.size();
                }

                size = this.extraList.size();
                byte none = 0;
                int result = none;
                if(this.fixedSlots[0] != null) {
                    result = 1;
                }

                result = count + size + result;
                count = none;
                if(this.fixedSlots[1] != null) {
                    count = 1;
                }

                return result + count;
            }
        }

        return 0;
    }

    /**
     * Only an item's textId is compared; if several items share an id, the first one in search
     * order wins.
     */
    public StickerItem findById(int id) {
        if(this.primaryList != null && this.primaryList.size() > 0) {
            for(int i = 0; i < this.primaryList.size(); ++i) {
                StickerItem item = this.primaryList.get(i);
                if(item.textId == id) {
                    return item;
                }
            }
        }

        if(this.secondaryList != null && this.secondaryList.size() > 0) {
            for(int i = 0; i < this.secondaryList.size(); ++i) {
                StickerItem item = this.secondaryList.get(i);
                if(item.textId == id) {
                    return item;
                }
            }
        }

        if(this.extraList.size() > 0) {
            for(int i = 0; i < this.extraList.size(); ++i) {
                StickerItem item = this.extraList.get(i);
                if(item.textId == id) {
                    return item;
                }
            }
        }

        if(this.fixedSlots[0] != null && this.fixedSlots[0].textId == id) {
            return this.fixedSlots[0];
        } else {
            return this.fixedSlots[1] != null && this.fixedSlots[1].textId == id?this.fixedSlots[1]:null;
        }
    }

    /**
     * Removes only the first match. Removing from a list shifts later items down, so flat indexes
     * of everything after it drop by one. A match in a slot empties that slot. Returns null when
     * nothing matches.
     */
    public StickerItem removeById(int id) {
        StickerItem removed;
        if(this.primaryList != null && this.primaryList.size() > 0) {
            for(int i = 0; i < this.primaryList.size(); ++i) {
                if((this.primaryList.get(i)).textId == id) {
                    return this.primaryList.remove(i);
                }
            }
        }

        if(this.secondaryList != null && this.secondaryList.size() > 0) {
            for(int i = 0; i < this.secondaryList.size(); ++i) {
                if((this.secondaryList.get(i)).textId == id) {
                    return this.secondaryList.remove(i);
                }
            }
        }

        if(this.extraList.size() > 0) {
            for(int i = 0; i < this.extraList.size(); ++i) {
                if((this.extraList.get(i)).textId == id) {
                    return this.extraList.remove(i);
                }
            }
        }

        if(this.fixedSlots[0] != null && (this.fixedSlots[0]).textId == id) {
            removed = this.fixedSlots[0];
            this.fixedSlots[0] = null;
        } else {
            if(this.fixedSlots[1] == null || (this.fixedSlots[1]).textId != id) {
                return null;
            }

            removed = this.fixedSlots[1];
            this.fixedSlots[1] = null;
        }

        return removed;
    }

    /**
     * Empties the type 5 slot; clearFirstSlot below empties the type 4 slot.
     */
    public void clearSecondSlot() {
        this.fixedSlots[1] = null;
    }

    public void clearFirstSlot() {
        this.fixedSlots[0] = null;
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }
}
