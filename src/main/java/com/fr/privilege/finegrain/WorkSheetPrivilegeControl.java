package com.fr.privilege.finegrain;

/**
 * The roles that may not see a sheet.
 */
public class WorkSheetPrivilegeControl extends PrivilegeControl {
}
