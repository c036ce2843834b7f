package com.fr.stable.script;

/** What resolves the cells a formula names while a sheet is executed. */
public interface ExTool {
}
