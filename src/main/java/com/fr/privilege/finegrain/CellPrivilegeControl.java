package com.fr.privilege.finegrain;

/**
 * The roles that may not see a cell.
 */
public class CellPrivilegeControl extends PrivilegeControl {
}
