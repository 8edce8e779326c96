package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A group of the fields of a section. The app reads none of its content.
 */
public class FieldSet implements Serializable {
}
