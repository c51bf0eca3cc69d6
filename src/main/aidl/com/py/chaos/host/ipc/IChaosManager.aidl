package com.py.chaos.host.ipc;

interface IChaosManager {
}
