package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The animation of a screen. The app reads none of its content.
 */
public class Animation implements Serializable {
}
