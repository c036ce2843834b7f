package com.fr.privilege.finegrain;

/**
 * The roles that may not see a floating element.
 */
public class FloatPrivilegeControl extends PrivilegeControl {
}
