/*
 * Bundles one snapshot: a single CPU, mainboard, memory, monitor and network, plus lists of disks
 * and GPUs.
 */
package com.galrivio.gameppmonitor.bean

data class Data(
    val cpu: Cpu,
    val disk: List<Disk>,
    val gpu: List<Gpu>,
    val mainboard: Mainboard,
    val memory: Memory,
    val monitor: Monitor,
    val network: Network
)
