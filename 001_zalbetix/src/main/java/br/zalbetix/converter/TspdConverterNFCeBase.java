/*
 * Builds the XML body of an NFC-e invoice from tx2 key/value data, one part after another.
 * convTagPrincipal joins parts A to Z in a fixed order and closes infNFe. Invoice-level fields
 * come from getTx2(). Item-level parts read getItemAtual(), which convPartItens sets for each item
 * record before it calls I, M and V. Repeating blocks go through convertParte with their
 * INCLUIR/SALVAR markers and a callback that renders each record's properties. Tax groups are
 * chosen from the CST or CSOSN codes. Order matters: convPartA writes cDV_B23 and Id_A03 into tx2
 * before convPartB renders cDV_B23.
 */
package br.zalbetix.converter;

import br.zalbetix.core.TspdProcessadorDeChave;
import br.zalbetix.exceptions.EspdNeverStopParametroInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Properties;

/**
 * Subclasses inherit the whole part pipeline. Non-final steps such as convPartB, convPartE,
 * convPartM, convPartY or getCamposICMS can be overridden. Final steps such as convPartZ,
 * convPartX and convPartItens keep their structure.
 */
public abstract class TspdConverterNFCeBase extends TspdConverterBase {

    /**
     * Maps CST_N12 to the ICMS group name passed to convertDataset. CSTs 40, 41 and 50 all render
     * as ICMS40. The keys mirror the cases in getCamposICMS.
     */
    protected static final Map<String, String> ICMS = new ImmutableMap.Builder<String, String>()
            .put("00", "ICMS00")
            .put("10", "ICMS10")
            .put("20", "ICMS20")
            .put("30", "ICMS30")
            .put("40", "ICMS40")
            .put("41", "ICMS40")
            .put("50", "ICMS40")
            .put("51", "ICMS51")
            .put("60", "ICMS60")
            .put("70", "ICMS70")
            .put("90", "ICMS90")
            .build();

    /**
     * Maps CSOSN_N12a to the Simples Nacional group name. 102, 103, 300 and 400 share ICMSSN102,
     * and 202 and 203 share ICMSSN202, matching the grouped cases in convICMS.
     */
    protected static final Map<String, String> ICMSSN = new ImmutableMap.Builder<String, String>()
            .put("101", "ICMSSN101")
            .put("102", "ICMSSN102")
            .put("103", "ICMSSN102")
            .put("300", "ICMSSN102")
            .put("400", "ICMSSN102")
            .put("201", "ICMSSN201")
            .put("202", "ICMSSN202")
            .put("203", "ICMSSN202")
            .put("500", "ICMSSN500")
            .put("900", "ICMSSN900")
            .build();

    @Override
    protected String convTagPrincipal() {
        // The concatenation order is the element order of the XML. convPartA must run first,
        // because it stores cDV_B23 and Id_A03 in tx2 and returns only the opening infNFe tag that
        // this line closes.
        return convPartA() +
                convPartB() +
                convPartC() +
                convPartD() +
                convPartE() +
                convPartF() +
                convPartG() +
                convPartItens() +
                convPartW() +
                convPartX() +
                convPartY() +
                convPartZ() +
                "</infNFe>";
    }

    @Override
    protected void checkParamsObrigatorios(final Properties props) {
        // Formato is compared case-insensitively, so "TX2" and "tx2" both pass. Any other format,
        // or a missing Formato key, throws SEM_CAMPO_FORMATO.
        if (props.containsKey("Formato") && props.getProperty("Formato").toLowerCase().equals("tx2")) {
            // For tx2, NumLote must be present and non-empty, otherwise SEM_CAMPO_NUMLOTE is
            // thrown.
            if (!props.containsKey("NumLote") || props.getProperty("NumLote").isEmpty()) {
                throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.SEM_CAMPO_NUMLOTE, "TspdConverter");
            }
        } else {
            throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.SEM_CAMPO_FORMATO, "TspdConverter");
        }
    }

    protected String getDvFromId(final String id) {
        // Takes only the last character, which is the key's check digit. For an id built in
        // convPartA as "NFe" plus the key, the result is the key's final digit.
        return id.substring(id.length() - 1);
    }

    protected final String convPartZ() {
        // infAdic collects the free-text fields plus the obsCont, obsFisco and procRef blocks, in
        // that order.
        String infAdic = "";
        infAdic += convertFieldParaXML("infAdFisco_Z02", "infCpl_Z03")
                + convObsCont()
                + convObsFisco()
                + convProcRef();

        // The infAdic wrapper is emitted only when at least one of those pieces produced text.
        // exporta, compra and cana are appended afterwards as siblings, not inside infAdic.
        if (!infAdic.isEmpty()) {
            infAdic = String.format("<infAdic>%s</infAdic>", infAdic);
        }

        return infAdic.concat(
                            convExporta() +
                            convertDataset("compra", "xNEmp_ZB02", "xPed_ZB03", "xCont_ZB04") +
                            convCana()
                );
    }

    protected String convExporta() {
        return convertDataset("exporta", "UFEmbarq_ZA02", "xLocEmbarq_ZA03");
    }

    private String convCana() {
        String cana;
        // cana gathers safra/ref, the daily forDia records, the monthly totals, the deduc records
        // and the closing values, in that sequence.
        cana = convertFieldParaXML("safra_ZC02", "ref_ZC03") +
                convForDia() +
                convertFieldParaXML("qTotMes_ZC07", "qTotAnt_ZC08", "qTotGer_ZC09") +
                convDeduc() +
                convertFieldParaXML("vFor_ZC13", "vTotDed_ZC14", "vLiqFor_ZC15");

        // Returns an empty string rather than an empty cana element when nothing was rendered.
        if (!cana.isEmpty()) {
            return String.format("<cana>%s</cana>", cana);
        }
        return "";
    }

    private String convDeduc() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // Each record in a DEDUC block becomes one deduc dataset, using the field list the
                // dictionary holds for "deduc".
                return convertDataset(props, "deduc", getDicionario().listaCamposDoDataset("deduc"));
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=DEDUC", "SALVARPARTE=DEDUC", callback);
    }

    private String convForDia() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                String result = "";
                // A forDia record is emitted only when qtde_ZC06 renders non-empty. A record
                // carrying just dia_ZC05 is dropped.
                if (!convertFieldParaXML(props, "qtde_ZC06").isEmpty()) {
                    // The rendered dia_ZC05 goes inside the opening tag, in attribute position,
                    // while qtde_ZC06 becomes the element content.
                    result = String.format("<forDia %s>%s</forDia>", convertFieldParaXML(props, "dia_ZC05"),
                            convertFieldParaXML(props, "qtde_ZC06"));
                }
                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=FORDIA", "SALVARPARTE=FORDIA", callback);
    }

    private String convProcRef() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // Each PROCREF record becomes a procRef dataset built from the dictionary's
                // procRef field list.
                return convertDataset(props, "procRef", getDicionario().listaCamposDoDataset("procRef"));
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=PROCREF", "SALVARPARTE=PROCREF", callback);
    }

    private String convObsFisco() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                String result = "";

                // Both xCampo_Z08 and xTexto_Z09 must be non-empty. If either is blank, that
                // record contributes nothing.
                if (!props.getProperty("xCampo_Z08").isEmpty() &&
                        !props.getProperty("xTexto_Z09").isEmpty()) {

                    // xCampo_Z08 is placed in the opening tag in attribute position, and
                    // xTexto_Z09 is the element content.
                    result = String.format("<obsFisco %s>%s</obsFisco>",
                            convertFieldParaXML(props, "xCampo_Z08"),
                            convertFieldParaXML(props, "xTexto_Z09"));
                }
                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=OBSFISCO", "SALVARPARTE=OBSFISCO", callback);
    }

    private String convObsCont() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                String result = "";
                // Same rule as obsFisco: a record needs both xCampo_Z05 and xTexto_Z06, and the
                // field goes in the tag while the text becomes the content.
                if (!props.getProperty("xCampo_Z05").isEmpty() &&
                        !props.getProperty("xTexto_Z06").isEmpty()) {
                    result = String.format("<obsCont %s>%s</obsCont>",
                            convertFieldParaXML(props, "xCampo_Z05"),
                            convertFieldParaXML(props, "xTexto_Z06"));
                }
                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=OBSCONT", "SALVARPARTE=OBSCONT", callback);
    }

    private String convPartYA() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                final String tPag = props.getProperty("tPag_YA02");
                String card = "";
                // Payment types 01 and 02 never carry a card group. Any other tPag, for example
                // "03", renders card from CNPJ_YA05, tBand_YA06 and cAut_YA07.
                if (!tPag.equals("01") && !tPag.equals("02")) {
                    card = convertDataset(props, "card", "CNPJ_YA05", "tBand_YA06", "cAut_YA07");
                }
                final String pag = convertFieldParaXML(props, "tPag_YA02", "vPag_YA03");
                // pag is emitted only when tPag/vPag render non-empty. In that case any card data
                // computed above is discarded with it.
                final String result = !pag.isEmpty() ? String.format("<pag>%s%s</pag>", pag, card) : "";
                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=YA", "SALVARPARTE=YA", callback);
    }

    protected String convPartY() {
        // cobr holds the fat dataset followed by the duplicatas. It is wrapped only when either
        // produced content.
        String cobr = convertDataset("fat", "nFat_Y03", "vOrig_Y04", "vDesc_Y05", "vLiq_Y06")
                        + convDuplicata();

        if (!cobr.isEmpty()) {
            cobr = String.format("<cobr>%s</cobr>", cobr);
        }
        // Payment groups from the YA blocks are appended after cobr, outside it, whether or not
        // cobr exists.
        return cobr.concat(convPartYA());
    }

    private String convDuplicata() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                return convertDataset(props, "dup", "nDup_Y08", "dVenc_Y09", "vDup_Y10");
            }
        };

        // Duplicatas are read first from INCLUIRCOBRANCA blocks. The INCLUIRPARTE=DUP blocks are
        // tried only if those produce nothing, so the two layouts are never combined.
        String dup = convertParte(getTx2(), "INCLUIRCOBRANCA", "SALVARCOBRANCA", callback);
        if (dup.isEmpty()) {
            dup = convertParte(getTx2(), "INCLUIRPARTE=DUP", "SALVARPARTE=DUP", callback);
        }

        return dup;
    }

    protected final String convPartX() {
        // Sequence of the transport subgroups: modFrete, transporta, retTransp, veicTransp,
        // reboques, vagao, balsa and volumes.
        final String transp = convertFieldParaXML("modFrete_X02") +
                convertDataset("transporta", "CNPJ_X04", "CPF_X05", "xNome_X06", "IE_X07", "xEnder_X08", "xMun_X09", "UF_X10") +
                convertDataset("retTransp", "vServ_X12", "vBCRet_X13", "pICMSRet_X14", "vICMSRet_X15", "CFOP_X16", "cMunFG_X17") +
                convertDataset("veicTransp", "placa_X19", "UF_X20", "RNTC_X21") +
                convReboque() +
                convVagao() +
                convBalsa() +
                convVolume();
        // transp is always emitted, even when every subgroup is empty, giving "<transp></transp>".
        return String.format("<transp>%s</transp>", transp);
    }

    /**
     * Returns the rendered balsa_X25b or an empty string. The Object return type still works in
     * convPartX because string concatenation converts it.
     */
    private Object convBalsa() {
        final String balsa = convertFieldParaXML("balsa_X25b");
        if (!balsa.isEmpty()) {
            return balsa;
        }
        return "";
    }

    /**
     * Returns the rendered vagao_X25a or an empty string. Like convBalsa, the Object result is
     * joined into transp by string concatenation.
     */
    private Object convVagao() {
        final String vagao = convertFieldParaXML("vagao_X25a");
        if (!vagao.isEmpty()) {
            return vagao;
        }
        return "";
    }

    /**
     * Converte a parte Volume.
     */
    private String convVolume() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                String result;
                // A volume record renders the dictionary's "vol" fields. Lacres are looked up
                // inside this same record by passing its props to convLacre.
                final String vol = convertFieldParaXML(props, getDicionario().listaCamposDoDataset("vol"));
                // When the volume fields are empty, the whole vol is skipped, including any lacres
                // it holds.
                result = vol.isEmpty() ? "" : String.format("<vol>%s%s</vol>", vol, convLacre(props));
                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=VOL", "SALVARPARTE=VOL", callback);
    }

    /**
     * Converte a parte Lacre.
     */
    private String convLacre(final TspdProperties props) {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // The callback's own props parameter shadows the outer one, so each LACRE record
                // renders itself into a "lacres" dataset.
                return convertDataset(props, "lacres", getDicionario().listaCamposDoDataset("lacre"));
            }
        };
        // LACRE blocks are searched within the volume record received as a parameter, not within
        // getTx2().
        return convertParte(props, "INCLUIRPARTE=LACRE", "SALVARPARTE=LACRE", callback);
    }

    /**
     * Converte a parte Reboque.
     */
    private String convReboque() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // Each REBOQUE record in tx2 becomes a reboque dataset built from the dictionary
                // field list.
                return convertDataset(props, "reboque", getDicionario().listaCamposDoDataset("reboque"));
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=REBOQUE", "SALVARPARTE=REBOQUE", callback);
    }

    /**
     * Retorna a parte total da nota fiscal.
     */
    protected String convPartW() {
        // total and ICMSTot are always emitted, even when empty. ISSQNtot and retTrib follow
        // ICMSTot inside total.
        final String result = String.format("<total>" +
                        "<ICMSTot>%s</ICMSTot>" +
                        "%s%s</total>", convertFieldParaXML("vBC_W03", "vICMS_W04",
                        "vBCST_W05", "vST_W06", "vProd_W07",
                        "vFrete_W08", "vSeg_W09", "vDesc_W10",
                        "vII_W11", "vIPI_W12", "vPIS_W13", "vCOFINS_W14",
                        "vOutro_W15", "vNF_W16"),
                convertDataset("ISSQNtot", "vServ_W18", "vBC_W19", "vISS_W20", "vPIS_W21", "vCOFINS_W22"),
                convertDataset("retTrib", "vRetPIS_W24", "vRetCOFINS_W25", "vRetCSLL_W26", "vBCIRRF_W27", "vIRRF_W28", "vBCRetPrev_W29", "vRetPrev_W30"));
        return result;
    }

    /**
     * Retorna a parte itens.
     */
    protected final String convPartItens() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                final StringBuilder sb = new StringBuilder();
                // Stores the item record before the nested parts run. convPartI, convPartM and
                // convPartV all read it through getItemAtual(), so this call must stay first.
                setItemAtual(props);
                sb.append("<det nItem=\"");
                // nItem_H02 is copied into the attribute as-is, without going through
                // convertFieldParaXML.
                sb.append(props.getProperty("nItem_H02"));
                sb.append("\">");
                sb.append(convPartI());
                // imposto is always written for each item, even when every tax part returns empty.
                sb.append("<imposto>");
                sb.append(convPartM());
                sb.append("</imposto>");
                sb.append(convPartV());
                sb.append("</det>");
                return sb.toString();
            }
        };
        return convertParte(getTx2(), "INCLUIRITEM", "SALVARITEM", callback);
    }

    protected String convPartM() {
        // Tax groups are concatenated as ICMS, IPI, II, ISSQN, PIS, PISST, COFINS, COFINSST. ISSQN
        // sits between II and PIS.
        return convPartN()
                + convPartO()
                + convPartP()
                + convPartU()
                + convPartQ()
                + convPartR()
                + convPartS()
                + convPartT();
    }

    private String convPartV() {
        // The item's "v" fields are rendered directly into det, with no wrapping element.
        return convertFieldParaXML(getItemAtual(), getDicionario().listaCamposDoDataset("v"));
    }

    public String convPartU() {
        // ISSQN for the current item, using the dictionary's "u" field list.
        return convertDataset(getItemAtual(), "ISSQN", getDicionario().listaCamposDoDataset("u"));
    }

    public String convPartT() {
        // COFINSST for the current item, using the dictionary's "t" field list.
        return convertDataset(getItemAtual(), "COFINSST", getDicionario().listaCamposDoDataset("t"));
    }

    public String convPartS() {
        String cofins = "";
        // CST_S06 selects one COFINS group. The four CST sets do not overlap, so at most one of
        // the following assignments runs.
        final String cst = getItemAtual().getProperty("CST_S06");

        if (cofinsEhTributadoAliquota(cst)) {
            cofins = convertDataset(getItemAtual(), "COFINSAliq", "CST_S06", "VBC_S07", "PCOFINS_S08", "VCOFINS_S11");
        }
        if (cofinsEhTributadoQtde(cst)) {
            // CST "03" selects COFINSQtde, which takes the base quantity and per-unit rate instead
            // of VBC_S07 and PCOFINS_S08.
            cofins = convertDataset(getItemAtual(), "COFINSQtde", "CST_S06", "QBCPROD_S09", "VALIQPROD_S10", "VCOFINS_S11");
        }
        if (cofinsNaoEhTributado(cst)) {
            cofins = convertDataset(getItemAtual(), "COFINSNT", "CST_S06");
        }
        if (cofinsEhDeOutrasOperacoes(cst)) {
            cofins = convertDataset(getItemAtual(), "COFINSOutr", "CST_S06", "VBC_S07", "PCOFINS_S08", "QBCPROD_S09", "VALIQPROD_S10", "VCOFINS_S11");
        }

        // A CST outside every set, for example "05", leaves cofins empty, and no COFINS element is
        // written.
        if (!cofins.isEmpty()) {
            return String.format("<COFINS>%s</COFINS>", cofins);
        }
        return "";
    }

    private boolean cofinsEhDeOutrasOperacoes(final String cst) {
        // Covers CSTs 49 to 56, 60 to 67, 70 to 75, 98 and 99. A new set is built on each call.
        return Sets.newHashSet("49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99").contains(cst);
    }

    private boolean cofinsNaoEhTributado(final String cst) {
        // Covers CSTs 04 and 06 to 09. 05 is not in this set or in any other COFINS set.
        return Sets.newHashSet("04", "06", "07", "08", "09").contains(cst);
    }

    private boolean cofinsEhTributadoQtde(final String cst) {
        return cst.equals("03");
    }

    private boolean cofinsEhTributadoAliquota(final String cst) {
        return Sets.newHashSet("01", "02").contains(cst);
    }

    public String convPartR() {
        // PISST for the current item, using the dictionary's "r" field list.
        return convertDataset(getItemAtual(), "PISST", getDicionario().listaCamposDoDataset("r"));
    }

    public String convPartQ() {
        String pis = "";
        // Same selection as convPartS but with the PIS fields. For example, CST "01" renders
        // PISAliq from VBC_Q07, PPIS_Q08 and VPIS_Q09.
        final String cst = getItemAtual().getProperty("CST_Q06");

        if (pisEhTributadoAliquota(cst)) {
            pis = convertDataset(getItemAtual(), "PISAliq", "CST_Q06", "VBC_Q07", "PPIS_Q08", "VPIS_Q09");
        }
        if (pisEhTributadoQtde(cst)) {
            pis = convertDataset(getItemAtual(), "PISQtde", "CST_Q06", "QBCPROD_Q10", "VALIQPROD_Q11", "VPIS_Q09");
        }
        if (pisNaoEhTributado(cst)) {
            pis = convertDataset(getItemAtual(), "PISNT", "CST_Q06");
        }
        if (pisEhDeOutrasOperacoes(cst)) {
            pis = convertDataset(getItemAtual(), "PISOutr", "CST_Q06", "VBC_Q07", "PPIS_Q08", "QBCPROD_Q10", "VALIQPROD_Q11", "VPIS_Q09");
        }

        // A CST outside every PIS set produces no PIS element.
        if (!pis.isEmpty()) {
            return String.format("<PIS>%s</PIS>", pis);
        }
        return "";
    }

    private boolean pisEhDeOutrasOperacoes(final String cst) {
        // Uses the same CST ranges as cofinsEhDeOutrasOperacoes: 49 to 56, 60 to 67, 70 to 75, 98
        // and 99.
        return Sets.newHashSet("49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99").contains(cst);
    }

    private boolean pisNaoEhTributado(final String cst) {
        // Covers CSTs 04 and 06 to 09, matching the COFINS non-taxed set.
        return Sets.newHashSet("04", "06", "07", "08", "09").contains(cst);
    }

    private boolean pisEhTributadoQtde(final String cst) {
        return cst.equals("03");
    }

    private boolean pisEhTributadoAliquota(final String cst) {
        return Sets.newHashSet("01", "02").contains(cst);
    }

    public String convPartP() {
        // The import tax (II) group for the current item, using the dictionary's "P" field list.
        return convertDataset(getItemAtual(), "II", getDicionario().listaCamposDoDataset("P"));
    }

    public String convPartO() {
        String ipi;
        String ipiTrib = "";
        final String cst = getItemAtual().getProperty("CST_O09");

        // CST_O09 of 00, 49, 50 or 99 renders IPITrib, and 01 to 05 or 51 to 55 render IPINT. The
        // two sets are disjoint.
        if (ipiEhDoTipoTributavel(cst)) {
            ipiTrib = convertDataset(getItemAtual(), "IPITrib", "CST_O09", "vBC_O10", "pIPI_O13", "qUnid_O11", "vUnid_O12", "vIPI_O14");
        }
        if (ipiEhDoTipoNaoTributavel(cst)) {
            ipiTrib = convertDataset(getItemAtual(), "IPINT", "CST_O09");
        }

        // The general IPI fields (clEnq_O02 to cEnq_O06) are always rendered ahead of the group.
        // An unlisted CST yields only these fields, and IPI is emitted whenever either part is
        // non-empty.
        ipi = convertFieldParaXML(getItemAtual(), "clEnq_O02", "CNPJProd_O03", "cSelo_O04", "qSelo_O05", "cEnq_O06") + ipiTrib;

        if (!ipi.isEmpty()) {
            return String.format("<IPI>%s</IPI>", ipi);
        }
        return "";
    }

    private boolean ipiEhDoTipoNaoTributavel(final String cst) {
        return Sets.newHashSet("01", "02", "03", "04", "05", "51", "52", "53", "54", "55").contains(cst);
    }
    private boolean ipiEhDoTipoTributavel(final String cst) {
        return Sets.newHashSet("00", "49", "50", "99").contains(cst);
    }


    protected String convICMS() {
        // Checks run in this precedence: Simples Nacional CSOSN, then partilha, then ST for CST
        // 41, then the regular CST table. Each returns at the first match.
        String campos[] = {};
        final String csosn = getItemAtual().getProperty("CSOSN_N12a");
        // A non-empty CSOSN_N12a wins even if CST_N12 is also filled.
        if (!csosn.isEmpty()) {
            switch (csosn) {
                case "101":
                    campos = new String[] {"orig_N11", "CSOSN_N12a", "pCredSN_N29", "vCredICMSSN_N30"};
                    break;
                case "102":
                case "103":
                case "300":
                case "400":
                    campos = new String[] {"orig_N11", "CSOSN_N12a"};
                    break;
                case "201":
                    campos = new String[] {"orig_N11", "CSOSN_N12a", "modBCST_N18", "pMVAST_N19",
                            "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "pCredSN_N29", "vCredICMSSN_N30"};
                    break;
                case "202":
                case "203":
                    campos = new String[] {"orig_N11", "CSOSN_N12a", "modBCST_N18", "pMVAST_N19",
                            "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23"};
                    break;
                case "500":
                    campos = new String[] {"orig_N11", "CSOSN_N12a", "vBCSTRet_N26", "vICMSSTRet_N27"};
                    break;
                case "900":
                    campos = new String[] {"orig_N11", "CSOSN_N12a", "modBC_N13", "vBC_N15", "pRedBC_N14",
                        "pICMS_N16", "vICMS_N17", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20",
                            "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "pCredSN_N29", "vCredICMSSN_N30"};
                    break;
                default:
                        break;
            }
            // The group name comes from ICMSSN. So CSOSN "103" renders under ICMSSN102 but still
            // outputs its own CSOSN_N12a value.
            return convertDataset(getItemAtual(), ICMSSN.get(csosn), campos);
        }

        // Example: CST_N12 "10" with UFST_N24 "SP" renders ICMSPart here instead of ICMS10.
        if (icmsPartilha()) {
            return convertDataset(getItemAtual(), "ICMSPart", "orig_N11", "CST_N12", "modBC_N13",
                    "vBC_N15", "pRedBC_N14", "pICMS_N16", "vICMS_N17", "modBCST_N18", "pMVAST_N19",
                            "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "pBCOp_N25", "UFST_N24");
        }

        // Example: CST "41" with vBCSTRet_N26 filled renders the ICMSST group rather than ICMS40.
        if (icmsSubstitutoTributario()) {
            return convertDataset(getItemAtual(), "ICMSST", "orig_N11", "CST_N12", "vBCSTRet_N26",
                    "vICMSSTRet_N27", "vBCSTDest_N31", "vICMSSTDest_N32");
        }

        final String cst = getItemAtual().getProperty("CST_N12");
        if (!cst.isEmpty()) {
            // An empty CST_N12 skips this step and returns "". An unlisted CST ends in the
            // exception thrown by getCamposICMS.
            return convertDataset(getItemAtual(), ICMS.get(cst), getCamposICMS(cst));
        }

        return "";
    }

    /**
     * Returns the fields to render for each regular CST. 40, 41 and 50 share a list that carries
     * vICMS_N17 and motDesICMS_N28.
     */
    protected String[] getCamposICMS(final String cst) {
        String campos[] = {};
        switch (cst) {
            case "00":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pICMS_N16", "vICMS_N17"};
                break;
            case "10":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pICMS_N16", "vICMS_N17",
                        "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23"};
                break;
            case "20":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16", "vICMS_N17"};
                break;
            case "30":
                campos = new String[] {"orig_N11", "CST_N12", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23"};
                break;
            case "40":
            case "41":
            case "50":
                campos = new String[] {"orig_N11", "CST_N12", "vICMS_N17", "motDesICMS_N28"};
                break;
            case "51":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16", "vICMS_N17"};
                break;
            case "60":
                campos = new String[] {"orig_N11", "CST_N12", "vBCSTRet_N26", "vICMSSTRet_N27"};
                break;
            case "70":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16",
                        "vICMS_N17", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23"};
                break;
            case "90":
                campos = new String[] {"orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pRedBC_N14", "pICMS_N16", "vICMS_N17",
                        "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23"};
                break;
            default:
                // Any CST not listed in the cases above stops the conversion with
                // CAMPO_CST_N12_INVALIDO.
                throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.CAMPO_CST_N12_INVALIDO, "TspdConverter");
        }
        return campos;
    }

    public String convPartN() {

        // The ICMS wrapper is added only when convICMS produced a group.
        final String icms = convICMS();
        if (!icms.isEmpty()) {
            return String.format("<ICMS>%s</ICMS>", icms);
        }
        return "";
    }

    protected boolean icmsPartilha() {
        // Partilha applies only to CST 10 or 90 with a non-empty UFST_N24. With UFST_N24 blank,
        // the same CSTs fall through to ICMS10 or ICMS90.
        return Sets.newHashSet("10", "90").contains(getItemAtual().getProperty("CST_N12")) &&
                !getItemAtual().getProperty("UFST_N24").isEmpty();
    }

    protected boolean icmsSubstitutoTributario() {
        // CST 41 qualifies when vBCSTRet_N26, vICMSSTRet_N27 or vBCSTDest_N31 is non-empty.
        // vICMSSTDest_N32 alone does not trigger it, although it is rendered when the group
        // applies.
        return getItemAtual().getProperty("CST_N12").equals("41") &&
                (!getItemAtual().getProperty("vBCSTRet_N26").isEmpty() ||
                !getItemAtual().getProperty("vICMSSTRet_N27").isEmpty() || !getItemAtual().getProperty("vBCSTDest_N31").isEmpty());
    }

    /**
     * Parte de itens da nota fiscal.
     */
    protected String convPartI() {
        final StringBuilder sb = new StringBuilder();

        // prod content order: dictionary "i" fields, import declarations, xPed/nItemPed, vehicle,
        // medicines, weapons, fuel.
        final String prod = convertFieldParaXML(getItemAtual(), getDicionario().listaCamposDoDataset("i")) +
                convPartDI() +
                convertFieldParaXML(getItemAtual(), "xPed_I30", "nItemPed_I31") +
                convPartJ() +
                convPartK() +
                convPartL() +
                convPartL1();
        // prod is always emitted for the item, even if every field is empty.
        sb.append("<prod>");
        sb.append(prod);
        sb.append("</prod>");
        return sb.toString();
    }

    protected String convPartL1() {
        // Fuel data combines the ANP product fields with the CIDE dataset. comb is written only
        // when either one is present.
        String comb = convertFieldParaXML(getItemAtual(), "cProdANP_L102", "CODIF_L103", "qTemp_L104", "UFCons_L120") +
                convertDataset(getItemAtual(), "CIDE", "qBCProd_L106", "vAliqProd_L107", "vCIDE_L108");

        if (!comb.isEmpty()) {
            return String.format("<comb>%s</comb>", comb);
        }

        return "";
    }

    /**
     * Converte a parte Arma de Fogo.
     */
    protected final String convPartL() {
        Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                return convertDataset(props, "arma", getDicionario().listaCamposDoDataset("arma"));
            }
        };
        // ARMA blocks are searched in the current item record, not in tx2. Each record becomes one
        // arma dataset.
        return convertParte(getItemAtual(), "INCLUIRPARTE=ARMA", "SALVARPARTE=ARMA", callback);
    }

    /**
     * Converte a parte Medicina.
     */
    protected String convPartK() {
        Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                return convertDataset(props, "med", getDicionario().listaCamposDoDataset("med"));
            }
        };
        // MED blocks are likewise read from the current item. Each record becomes a med dataset.
        return convertParte(getItemAtual(), "INCLUIRPARTE=MED", "SALVARPARTE=MED", callback);
    }

    /**
     * Converte a parte Veículo.
     */
    protected final String convPartJ() {
        // A single veicProd dataset per item, with no repeating blocks.
        return convertDataset(getItemAtual(), "veicProd", getDicionario().listaCamposDoDataset("veicProd"));
    }

    /**
     * Converte a parte DI (Declaracao de Importação).
     */
    protected final String convPartDI() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                String result;
                // Each DI record renders the dictionary's "di" fields. Its adições are looked up
                // within that DI record.
                final String di = convertFieldParaXML(props, getDicionario().listaCamposDoDataset("di"));
                // A DI whose own fields render empty is dropped along with any adi it contains.
                result = di.isEmpty() ? "" : String.format("<di>%s%s</di>", di, convPartADI(props));
                return result;
            }
        };
        return convertParte(getItemAtual(), "INCLUIRPARTE=DI", "SALVARPARTE=DI", callback);
    }

    private String convPartADI(final TspdProperties props) {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // Unlike di, each ADI record always yields an adi element, even when its fields
                // render empty.
                final String adicoes = convertFieldParaXML(props, getDicionario().listaCamposDoDataset("adi"));
                return String.format("<adi>%s</adi>", adicoes);
            }
        };
        Callback aditivos = callback;
        // ADI blocks are searched inside the DI record passed in, so adições belong to their
        // enclosing declaration.
        return convertParte(props, "INCLUIRPARTE=ADI", "SALVARPARTE=ADI", aditivos);
    }

    /**
     * Converte a parte Entrega(Local de Entrega).
     */
    protected final String convPartG() {
        // The delivery-location dataset, using the dictionary's "entrega" field list.
        return convertDataset("entrega", getDicionario().listaCamposDoDataset("entrega"));

    }

    /**
     * Converte a parte Retirada (Local de Retirada).
     */
    protected final String convPartF() {
        // The pickup-location dataset, using the dictionary's "retirada" field list.
        return convertDataset("retirada", getDicionario().listaCamposDoDataset("retirada"));

    }

    /**
     * Converte a parte Destinatário.
     */
    protected String convPartE() {
        String enderDest = "";

        enderDest = convertFieldParaXML("xLgr_E06", "nro_E07", "xCpl_E08", "xBairro_E09", "cMun_E10", "xMun_E11", "UF_E12", "CEP_E13", "cPais_E14", "xPais_E15", "fone_E16");

        // enderDest is added only when some address field rendered. A recipient with only a CPF
        // gets dest without enderDest.
        if (!enderDest.isEmpty()) {
            enderDest = String.format("<enderDest>%s</enderDest>", enderDest);
        }

        // Identification, then address, then IE/ISUF/email, in that order. dest is omitted
        // entirely when all of them are empty.
        String dest = convertFieldParaXML("CNPJ_E02", "CPF_E03", "idEstrangeiro_E03a", "xNome_E04") + enderDest + convertFieldParaXML("IE_E17", "ISUF_E18", "email_E19");

        if (!dest.isEmpty()) {
            return String.format("<dest>%s</dest>", dest);
        }

        return "";
    }

    /**
     * Converte a parte Avulsa da NFe.
     * @return Parte Avulsa
     */
    protected final String convPartD() {
        // The "avulsa" dataset, using the dictionary's "d" field list.
        return convertDataset("avulsa", getDicionario().listaCamposDoDataset("d"));
    }

    /**
     * Converte a parte Emitente.
     */
    protected final String convPartC() {
        // emit and enderEmit are always written, even when their fields render empty.
        return String.format("<emit>%s<enderEmit>%s</enderEmit>%s</emit>",
                convertFieldParaXML("CNPJ_C02", "CPF_C02a", "xNome_C03", "xFant_C04"),
                convertFieldParaXML("xLgr_C06", "nro_C07", "xCpl_C08", "xBairro_C09", "cMun_C10", "xMun_C11", "UF_C12", "CEP_C13", "cPais_C14", "xPais_C15", "fone_C16"),
                convertFieldParaXML("IE_C17", "IEST_C18", "IM_C19", "CNAE_C20", "CRT_C21"));

    }

    /**
     * Converte a parte identificação.
     */
    protected String convPartB() {

        // Replaces cNF_B03 in tx2 itself with the crzo result for length 8, so the stored property
        // changes and is not just formatted for output.
        getTx2().setProperty("cNF_B03", TspdUtils.crzo(getTx2().getProperty("cNF_B03"), 8));
        // Referenced documents (NFref) sit between the first ide field block and the block
        // starting at tpImp_B21. cDV_B23 in the second block is the value stored by convPartA.
        return String.format("<ide>%s%s%s</ide>",
                    convertFieldParaXML("cUF_B02", "cNF_B03", "natOp_B04", "indPag_B05", "mod_B06", "serie_B07", "nNF_B08", "dhEmi_B09", "tpNF_B11", "idDest_B11a", "cMunFG_B12"),
                    convRef(),
                    convertFieldParaXML("tpImp_B21", "tpEmis_B22", "cDV_B23", "tpAmb_B24", "finNFe_B25", "indFinal_B25a", "indPres_B25b", "procEmi_B26", "verProc_B27", "dhCont_B28", "xJust_B29")
                );
    }

    /**
     * Converte a parte A da NFe.
     */
    protected String convPartA() {
        // The access key is computed from tx2 and prefixed with "NFe" to form the Id.
        final String chave = String.format("NFe%s", TspdProcessadorDeChave.calculaChave(getTx2()));
        // The check digit is taken from the key and written back before convPartB renders it.
        getTx2().setProperty("cDV_B23", getDvFromId(chave));
        getTx2().setProperty("Id_A03", chave);
        // Returns only the opening tag, with versao_A02 and Id_A03 rendered inside it.
        // convTagPrincipal adds the closing tag.
        return String.format("<infNFe %s %s>", convertFieldParaXML("versao_A02"), convertFieldParaXML("Id_A03"));
    }

    protected String convRef() {
        final Callback callback = new Callback() {
            @Override
            public String convertRecords(final TspdProperties props) {
                // Each NREF record yields the first non-empty reference type in this order:
                // refNFe, refNF, refNFP, refCTe, refECF. A record with both refNFe and refECF data
                // renders only refNFe.
                String result = convertFieldParaXML(props, "refNFe_B13");

                if (result.isEmpty()) {
                    result = convertDataset(props, "refNF", "cUF_B15", "AAMM_B16", "CNPJ_B17", "mod_B18", "serie_B19", "nNF_B20");
                }

                if (result.isEmpty()) {
                    result = convertDataset(props, "refNFP", "cUF_B20b", "AAMM_B20c", "CNPJ_B20d", "CPF_B20e", "IE_B20f", "mod_B20g", "serie_B20h", "nNF_B20ha");
                }

                if (result.isEmpty()) {
                    result = convertFieldParaXML(props, "refCTe_B20i");
                }

                if (result.isEmpty()) {
                    result = convertDataset(props, "refECF", "mod_B20k", "nECF_B20l", "nCOO_B20m");
                }

                // Each non-empty reference gets its own NFref wrapper, so several NREF records
                // produce several NFref elements.
                if (!result.isEmpty()) {
                    result = String.format("<NFref>%s</NFref>", result);
                }

                return result;
            }
        };
        return convertParte(getTx2(), "INCLUIRPARTE=NREF", "SALVARPARTE=NREF", callback);
    }

    /**
     * Returns the shared immutable CST-to-group map. Callers cannot change it.
     */
    protected static Map<String, String> getIcms() {
        return ICMS;
    }

    /**
     * Returns the shared immutable CSOSN-to-group map. Callers cannot change it.
     */
    protected static Map<String, String> getIcmssn() {
        return ICMSSN;
    }

}
