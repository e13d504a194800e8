// Stand-in for the Firestore SDK's list of aggregate fields.
package lists

typealias FieldList = List<*>
