/*
 * Declares an empty class in the report package with no members.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

public class ReportFragment {

}
