/*
 * Lists programme type codes, each pairing a display string resource with a base ARGB colour. The
 * XML and cursor code resolve codes to constants through valueOf and use X for unknown types.
 * getColor returns the base colour, or a version with lower saturation while night mode is active.
 */
package cz.alrino.android.tvprogram.model;

import androidx.annotation.Keep;
import androidx.core.graphics.ColorUtils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.util.AndroidExtensionsKt;

@Keep
public enum ProgramTypeEnum {
    F(R.string.program_type_movie, 0xFF1D8FFB),
    S(R.string.program_type_series, 0xFFAA13A7),
    Z(R.string.program_type_news, 0xFFFFAC11),
    U(R.string.program_type_journalism, 0xFFAEAEAE),
    L(R.string.program_type_show, 0xFFFFDD1A),
    M(R.string.program_type_music, 0xFFFF4646),
    D(R.string.program_type_documentary, 0xFF00A601),
    O(R.string.program_type_sport, 0xFF46FF48),
    Q(R.string.program_type_children, 0xFFFF66CC),
    // Ostatní (other)
    X(R.string.program_type_others, 0);

    /**
     * Multiplies saturation; for example, a saturation of 0.8 becomes 0.56.
     */
    public static final float DESATURATION_LEVEL_IN_DARK_THEME = 0.7f;

    private int mStringRsId;
    private int mColor;

    ProgramTypeEnum(int stringResourceId, int color) {
        mStringRsId = stringResourceId;
        mColor = color;
    }

    /**
     * Converts the colour to HSL and scales only the saturation, so hue and lightness stay the
     * same.
     */
    public int getColor() {
        if (AndroidExtensionsKt.isNightModeActive(ProjectApp.getInstance())) {
            float[] hsl = new float[3];
            ColorUtils.colorToHSL(mColor, hsl);
            hsl[1] = hsl[1] * DESATURATION_LEVEL_IN_DARK_THEME;
            return ColorUtils.HSLToColor(hsl);
        } else {
            return mColor;
        }
    }

    public int getNameResourceId() {
        return mStringRsId;
    }

    /**
     * True only for X, the fallback for unknown codes.
     */
    public boolean isUnknown() {
        return this.equals(X);
    }
}
