package c2;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the value
 * that l11 receives.
 */
public final class z2_2 {
}
