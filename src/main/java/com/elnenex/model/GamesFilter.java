package com.elnenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Name and package patterns ("*" is a wildcard) that decide which installed apps are shown and
 * whether they are supported. No list is ever null.
 */
public class GamesFilter {
	public List<String> whiteNames = new ArrayList<String>();
	public List<String> whitePkgs = new ArrayList<String>();
	public List<String> blackNames = new ArrayList<String>();
	public List<String> blackPkgs = new ArrayList<String>();
	public List<String> supportNames = new ArrayList<String>();
	public List<String> supportPkgs = new ArrayList<String>();
	public List<String> unsupportNames = new ArrayList<String>();
	public List<String> unsupportPkgs = new ArrayList<String>();
}
