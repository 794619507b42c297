// Stand-in for the AWS SDK's com.amazonaws.regions.Regions (its servers can't be had): the region names callers pass.
package com.amazonaws.regions;

public enum Regions {
    EU_WEST_1
}
