/*
 * Immutable values for one PC reading. Data holds a single CPU, mainboard, monitor and network
 * entry, plus lists for memory modules, GPUs and disks, so a PC with several devices of one kind
 * has one list entry per device.
 */
package com.galrivio.gameppmonitor.bean

/**
 * One reading of a PC as the WebSocket sends it. Sizes are in MB (memory, GPU memory) and GB
 * (disk); network speeds in KB/s.
 */
data class WsMessage(val data: Data) {
    data class Data(
        val cpu: Cpu,
        val mainboard: Mainboard,
        val monitor: Monitor,
        val network: Network,
        val memory: List<Memory>,
        val gpu: List<Gpu>,
        val disk: List<Disk>
    )

    data class Cpu(
        val name: String,
        val temp: Double,
        val usage: Double,
        val watt: Double,
        val fan: Double,
        val freq: Double
    )

    data class Mainboard(val vendor: String, val module: String, val temperature: Double)

    data class Monitor(
        val monitorModal: String,
        val pelsWidth: Double,
        val pelsHeight: Double,
        val highestDisplayFrequency: Int
    )

    data class Network(val upspeed: Float, val downspeed: Float)

    data class Memory(val manufacturer: String, val module: String, val size: Int, val freq: Int)

    data class Gpu(
        val name: String,
        val temp: Double,
        val usage: Double,
        val watt: Double,
        val fan: Double,
        val frep: Double,
        val memUsage: Double,
        val memTotal: Int
    )

    /**
     * total and available share one unit, so used space is their difference: 512.0 and 200.0 give
     * 312.0 GB used.
     */
    data class Disk(val name: String, val temp: Double, val total: Double, val available: Double)
}
