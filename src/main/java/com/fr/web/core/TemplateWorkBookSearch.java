package com.fr.web.core;

import com.fr.main.TemplateWorkBook;
import com.fr.report.stable.fun.Actor;

import java.util.Map;

/**
 * A plug-in registered in StableFactory ("TemplateWorkBookSearch") that picks the template a
 * session runs for its parameters and actor.
 */
public interface TemplateWorkBookSearch {

    /**
     * Given the book the session would run, returns the one to run for these parameters and actor.
     */
    TemplateWorkBook search(TemplateWorkBook book, Map parameters, Actor actor);
}
