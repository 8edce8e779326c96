package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The controls that toggle a section. The app reads none of its content.
 */
public class ToggleControls implements Serializable {
}
