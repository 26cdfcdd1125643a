package cz.alrino.android.tvprogram;

public final class R$styleable {
    /**
     * Attribute id arrays for the HintView and ScrollGrid styleables, generated with the
     * resources.
     */
    public static final int[] HintView = {2130968715, 2130968716, 2130969328};
    public static final int[] ScrollGrid = {2130969482};
}
