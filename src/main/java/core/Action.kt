/*
 * Lets code name a Runnable as an Action.
 */
package core

typealias Action = java.lang.Runnable
