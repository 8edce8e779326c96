package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A condition under which a section is toggled. The app reads none of its content.
 */
public class ToggleCondition implements Serializable {
}
