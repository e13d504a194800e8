// Stand-in for the RPC library's protobuf marshaller of a message type.
package marshal

import proto.Msg

/**
 * Only holds the prototype; unlike gRPC's protobuf marshaller, it never streams or parses a
 * message.
 */
class ProtoMarshaller(val prototype: Msg)
