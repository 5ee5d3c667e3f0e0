package org.ixvoro.gpu.filter;

/** The state of a running effect on the effect test screen; it holds nothing yet. */
public class EffectState {
}
