/*
 * Names the ways a drawn border can relate to its viewer; each renderer maps them to a look.
 */
package vn.ixsalin.crossclaim.visuals;

public enum BorderRelation { OWN, TRUSTED, FOREIGN, PREVIEW, GRACE, SUBZONE }
