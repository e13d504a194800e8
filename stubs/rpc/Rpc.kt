// Stand-in for the RPC library's method description; its builder is the description itself.
package rpc

import marshal.ProtoMarshaller

enum class RpcMethodType { SERVER_STREAMING }

class RpcMethod {
    var type: RpcMethodType? = null
    var fullMethodName: String? = null
    var sampled = false
    var requestMarshaller: ProtoMarshaller? = null
    var responseMarshaller: ProtoMarshaller? = null

    /**
     * Returns itself with no check that type, name and marshallers are set, unlike gRPC's build().
     */
    fun build() = this

    companion object {
        fun newBuilder() = RpcMethod()
        fun fullMethodName(service: String, method: String) = "$service/$method"
    }
}
