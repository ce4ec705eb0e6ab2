/*
 * Six expertise domains, each mapped to a backend key by ExpertiseManager.getDomainKey.
 */
package net.velneza.client.phone;

public enum ExpertiseType {
  SAFARI, FARMER, COLLECTOR, TRAINER, EXPLORER, CHALLENGER
}
