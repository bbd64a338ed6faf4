/*
 * Lets a plug-in feature report a readable name for itself.
 */
package com.priterex.android.essentialkit.common.interfaces;

public interface IFeature
{
    String getFeatureName();
}
