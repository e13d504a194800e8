/*
 * A marker interface with no members, for the owner that a heap node records.
 */
package nodes

interface HeapOwner
