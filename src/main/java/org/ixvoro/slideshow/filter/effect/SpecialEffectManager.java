/*
 * Holds an ordered list of SpecialEffectRes that EffectListAdapter reads by position, with
 * bounds-checked access that returns null instead of throwing for indices out of range. setEffects
 * adopts the caller's list itself, so later changes through either reference are seen by both. A
 * null list turns every method into a no-op or a zero result.
 */
package org.ixvoro.slideshow.filter.effect;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.useless.filter.IFilterEffect;

public class SpecialEffectManager implements IFilterEffect
{
    List<SpecialEffectRes> effects = new ArrayList<SpecialEffectRes>();

    @Override
    public void filter() {
    }

    @Override
    public void effect() {
    }

    public void addEffect( SpecialEffectRes eff ) {
        if( eff == null ) {
            return;
        }
        if( effects != null ) {
            effects.add( eff );
        }
    }

    public void clearEffects() {
        if( effects != null ) {
            effects.clear();
        }
    }

    public SpecialEffectRes getEffect( int position ) {
        if( effects != null && effects.size() > 0 ) {
            if( position >= 0 && position < effects.size() ) {
                return effects.get( position );
            }
        }
        return null;
    }

    public int size() {
        if( effects != null ) {
            return effects.size();
        }
        return 0;
    }

    public SpecialEffectRes removeEffect( int i ) {
        // Returns the removed effect, or null when the index is outside 0 to size minus 1.
        if( effects != null && i >= 0 && i < effects.size() ) {
            return effects.remove( i );
        }
        return null;
    }

    public void reset() {
        if( effects != null ) {
            effects.clear();
        }
    }

    public void setEffects( List<SpecialEffectRes> effects ) {
        this.effects = effects;
    }
}
