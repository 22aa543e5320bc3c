/*
 * Holds a fixed sample hardware-report JSON string and exposes it through a read-only property, so
 * every read yields the same payload text. Nothing here parses the JSON; consumers that read data
 * must parse it themselves and must handle both object-shaped and array-shaped sections.
 */
package com.galrivio.gameppmonitor.ui.main

import android.content.Context

/**
 * At the top level the payload has a number field ts and a string field pc, and all readings sit
 * under data; the readings are plain JSON numbers with no units attached.
 */
class DataRepo(context: Context) {

    /**
     * Sample payload: cpu, mainboard, memory, network and monitor are objects, while gpu and disk
     * are arrays holding one entry per device.
     */
    val jsonData: String =
        """{
    "ts": 1575968122,
    "pc": "DESKTOP-SAMPLE",
    "data": {
        "cpu": {
            "name": "Intel Core i5 6500",
            "temp": 36,
            "usage": 20,
            "watt": 10,
            "fan": 1679,
            "freq": 3325
        },
        "gpu": [
            {
                "name": "Redeon RX 480",
                "temp": 66,
                "usage": 99,
                "watt": 60,
                "fan": 1679,
                "freq": 1266,
                "memTotal": 8192,
                "memUsage": 4096
            },
            {
                "name": "Redeon RX 480",
                "temp": 66,
                "usage": 99,
                "watt": 60,
                "fan": 1679,
                "freq": 1266,
                "memTotal": 8192,
                "memUsage": 4096
            }
        ],
        "mainboard": {
            "name": "B150M-EVO-CF",
            "temp": 34
        },
        "disk": [
            {
                "name": "SandDisk SD88512G",
                "temp": 38,
                "total": 512,
                "usage": 256
            },
            {
                "name": "SandDisk SD88512G",
                "temp": 37,
                "total": 512,
                "usage": 300
            }
        ],
        "memory": {
            "total": 16,
            "usage": 8,
            "freq": 2133,
            "detail": [
                "G.Skill DDR4-2132(2132MHz) 8GB",
                "G.Skill DDR4-2132(2132MHz) 16GB"
            ]
        },
        "network": {
            "upload": 1024,
            "download": 100000
        },
        "monitor": {
            "name": "DELL U2518D",
            "resolution": "2560x1440",
            "freq": 60
        }
    }
}"""

    /**
     * Returns jsonData itself on every read, so a caller that parses it will always see two gpu
     * entries, two disk entries and two strings in memory.detail.
     */
    val data: String get() = jsonData
}
