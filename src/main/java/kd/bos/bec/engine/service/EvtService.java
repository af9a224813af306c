package kd.bos.bec.engine.service;

/**
 * The event centre's service as the workflow service hands it out (one shared instance).
 */
public class EvtService {
}
