package com.belnorex.model;

/**
 * A product of the billing catalogue; ItemPackageInfo adds what identifies it.
 */
public class ItemInfo {
}
