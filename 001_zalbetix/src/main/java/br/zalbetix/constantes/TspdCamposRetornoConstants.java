/*
 * Holds the NFC-e return field names as string constants in a nested class. Helpers return these
 * names as lists or as one comma-joined string.
 */
package br.zalbetix.constantes;

import java.util.ArrayList;
import java.util.List;

public class TspdCamposRetornoConstants {

    /**
     * Keeps the outer holder from being instantiated.
     */
    private TspdCamposRetornoConstants(){
        // construtor privado para esconder o implicito.
    }

    public static class CamposRetornoNFCe {

        public static final String CODNF = "codnf";
        public static final String CHAVE = "chave";
        public static final String CSTAT = "cstat";
        public static final String MOTIVO = "motivo";
        public static final String NPROTENVIO = "nprotenvio";
        public static final String DTAUTORIZACAO = "dtautorizacao";

        /**
         * Builds a new mutable list of all six names in declaration order on each call, so callers
         * can change it without affecting others.
         */
        public static final List<String> getCampos() {
            List<String> campos = new ArrayList<>();
            campos.add(CODNF);
            campos.add(CHAVE);
            campos.add(CSTAT);
            campos.add(MOTIVO);
            campos.add(NPROTENVIO);
            campos.add(DTAUTORIZACAO);
            return campos;
        }

        /**
         * Same as getCampos but without dtautorizacao, giving five names.
         */
        public static final List<String> getCamposOriginais() {
            List<String> campos = new ArrayList<>();
            campos.add(CODNF);
            campos.add(CHAVE);
            campos.add(CSTAT);
            campos.add(MOTIVO);
            campos.add(NPROTENVIO);
            return campos;
        }

        /**
         * Yields "codnf,chave,cstat,motivo,nprotenvio,", the five names of getCamposOriginais,
         * each followed by a comma, including the last.
         */
        public static final String getTodosCamposRetorno() {
            StringBuilder builder = new StringBuilder();

            builder.append(CODNF)
                    .append(",")
                    .append(CHAVE)
                    .append(",")
                    .append(CSTAT)
                    .append(",")
                    .append(MOTIVO)
                    .append(",")
                    .append(NPROTENVIO)
                    .append(",");

            return builder.toString();
        }

    }

}
