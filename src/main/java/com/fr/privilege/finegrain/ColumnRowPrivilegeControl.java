package com.fr.privilege.finegrain;

/**
 * The roles that may not see a row or column.
 */
public class ColumnRowPrivilegeControl extends PrivilegeControl {
}
