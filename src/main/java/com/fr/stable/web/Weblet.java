package com.fr.stable.web;

/** What a request for a report names: the reportlet that answers it. */
public interface Weblet {
}
