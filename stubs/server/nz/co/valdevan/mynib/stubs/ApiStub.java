// Stands in for the insurer's API ("Api Base Url"): everything IApiServiceV1 and ApiServiceV1 call. The member, the
// policies, claims and documents come from stubs/data/api.json; attachment bundles and submitted claims are kept in
// memory. Every URL in the JSON is built from this server's own base URL. Calls need a valid bearer token issued by
// the sign-in stand-in (401 otherwise); only documents that are not protected can be fetched without one.
package nz.co.valdevan.mynib.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ApiStub {

    private static class Bundle {
        String id;
        String policyNumber;
        JsonArray attachments = new JsonArray();
        boolean readOnly;
        String lastModified;
    }

    private static class Part {
        String contentType;
        String body;  // ISO-8859-1 text, one char per byte
    }

    private static final int RECENT_CLAIMS = 20;

    private final File dataDir;
    private final SignInAndUpdateStubs signIn;
    private final JsonObject data;
    private final Map<String, Bundle> bundles = new HashMap<>();
    private long nextClaimNumber = 80000000;
    private int nextFormReference = 4000001;
    private final HttpServer server;

    ApiStub(File dataDir, SignInAndUpdateStubs signIn) throws IOException {
        this.dataDir = dataDir;
        this.signIn = signIn;
        data = StubServers.readJsonFile(new File(dataDir, "api.json"));
        for (JsonElement policy : data.getAsJsonArray("policies"))
            for (JsonElement claim : policy.getAsJsonObject().getAsJsonArray("claims")) {
                String number = claim.getAsJsonObject().get("number").getAsString();
                if (number.matches("\\d+"))
                    nextClaimNumber = Math.max(nextClaimNumber, Long.parseLong(number) + 1);
            }
        server = StubServers.createServer(this::handle);
    }

    String getBaseUrl() {
        return StubServers.baseUrl(server);
    }

    void stop() {
        StubServers.stopServer(server);
    }

    // Routing. The app calls links with "/" appended (FollowLinkEndpoint), so a trailing "/" is ignored.

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String[] segments = path.substring(1).split("/");
        String method = exchange.getRequestMethod();

        if (matches(method, segments, "GET /documents/*/content")) {
            documentContent(exchange, segments[1]);
            return;
        }
        if (!isAuthorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            StubServers.sendMessage(exchange, 401, "The access token is missing, invalid or expired");
            return;
        }

        JsonObject policy = segments.length > 1 && segments[0].equals("policies") ? findPolicy(segments[1]) : null;
        JsonObject claim = segments.length > 1 && segments[0].equals("claims") ? findClaim(segments[1]) : null;
        Bundle bundle = segments.length > 1 && segments[0].equals("bundles") ? bundles.get(segments[1]) : null;

        if (matches(method, segments, "GET /me")) {
            String member = signIn.memberOf(exchange.getRequestHeaders().getFirst("Authorization").substring(7).trim());
            if (member == null)
                member = data.get("member").getAsString();
            JsonObject person = person(member);
            JsonArray policies = new JsonArray();
            for (JsonElement owned : data.getAsJsonArray("policies"))
                if (isOwner(owned.getAsJsonObject(), member))
                    policies.add(compactPolicy(owned.getAsJsonObject()));
            person.add("health_policies_owned", policies);
            StubServers.sendJson(exchange, 200, person);
        } else if (policy != null && matches(method, segments, "GET /policies/*")) {
            StubServers.sendJson(exchange, 200, fullPolicy(policy));
        } else if (policy != null && matches(method, segments, "GET /policies/*/services")) {
            JsonArray services = new JsonArray();
            for (JsonElement code : policy.getAsJsonArray("services"))
                services.add(serviceUrl(code.getAsString()));
            StubServers.sendJson(exchange, 200, services);
        } else if (policy != null && matches(method, segments, "GET /policies/*/preapprovals")) {
            JsonArray preApprovals = new JsonArray();
            for (JsonObject item : claimsByDate(policy))
                if (isPreApproval(item) && item.get("status").getAsString().equals("Approved"))
                    preApprovals.add(preApprovedClaim(policy, item));
            StubServers.sendJson(exchange, 200, preApprovals);
        } else if (policy != null && matches(method, segments, "GET /policies/*/claims/recent")) {
            // the latest RECENT_CLAIMS
            JsonArray claims = new JsonArray();
            for (JsonObject item : claimsByDate(policy))
                if (claims.size() < RECENT_CLAIMS)
                    claims.add(healthClaim(policy, item));
            StubServers.sendJson(exchange, 200, claims);
        } else if (policy != null && matches(method, segments, "GET /policies/*/documents")) {
            JsonArray documents = new JsonArray();
            for (JsonElement element : policy.getAsJsonArray("documents")) {
                JsonObject entry = element.getAsJsonObject();
                JsonObject document = new JsonObject();
                document.add("policy_document", document(entry.get("document").getAsString()));
                JsonArray customers = new JsonArray();
                for (JsonElement id : entry.getAsJsonArray("applies_to"))
                    customers.add(url("/customers/" + id.getAsString()));
                document.add("applies_to_customers", customers);
                documents.add(document);
            }
            StubServers.sendJson(exchange, 200, documents);
        } else if (policy != null && matches(method, segments, "POST /policies/*/attachments")) {
            upload(exchange, null, policy.get("number").getAsString());
        } else if (policy != null && matches(method, segments, "POST /policies/*/claim-forms")) {
            submitClaim(exchange, policy);
        } else if (claim != null && matches(method, segments, "GET /claims/*")) {
            StubServers.sendJson(exchange, 200, healthClaim(policyOf(claim), claim));
        } else if (claim != null && matches(method, segments, "GET /claims/*/communications")) {
            JsonArray communications = new JsonArray();
            for (JsonElement id : claim.getAsJsonArray("communications"))
                communications.add(document(id.getAsString()));
            StubServers.sendJson(exchange, 200, communications);
        } else if (bundle != null && matches(method, segments, "GET /bundles/*")) {
            StubServers.sendJson(exchange, 200, bundleJson(bundle));
        } else if (bundle != null && matches(method, segments, "POST /bundles/*/attachments")) {
            upload(exchange, bundle, bundle.policyNumber);
        } else {
            StubServers.sendMessage(exchange, 404, "Not Found");
        }
    }

    private static boolean matches(String method, String[] segments, String route) {
        String[] parts = route.split(" ");
        String[] pattern = parts[1].substring(1).split("/");
        if (!parts[0].equals(method) || pattern.length != segments.length)
            return false;
        for (int i = 0; i < pattern.length; i++)
            if (!pattern[i].equals("*") && !pattern[i].equals(segments[i]))
                return false;
        return true;
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) && signIn.isValidAccessToken(header.substring(7).trim());
    }

    // Documents

    private void documentContent(HttpExchange exchange, String id) throws IOException {
        JsonObject document = data.getAsJsonObject("documents").getAsJsonObject(id);
        if (document == null) {
            StubServers.sendMessage(exchange, 404, "Not Found");
        } else if (document.get("is_protected").getAsBoolean() && !isAuthorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            StubServers.sendMessage(exchange, 401, "The access token is missing, invalid or expired");
        } else {
            byte[] content = Files.readAllBytes(new File(dataDir, document.get("file").getAsString()).toPath());
            StubServers.send(exchange, 200, document.get("content_type").getAsString(), content);
        }
    }

    private JsonObject document(String id) {
        JsonObject source = data.getAsJsonObject("documents").getAsJsonObject(id);
        JsonObject document = copy(source, "display_name", "content_type", "is_protected", "document_type", "communication_type");
        document.addProperty("content_url", url("/documents/" + id + "/content"));
        document.addProperty("file_size", new File(dataDir, source.get("file").getAsString()).length());
        return document;
    }

    // People, services, policies

    private JsonObject person(String id) {
        JsonObject person = data.getAsJsonObject("people").getAsJsonObject(id).deepCopy();
        person.addProperty("customer_url", url("/customers/" + id));
        person.addProperty("self_url", url("/customers/" + id));
        return person;
    }

    private String fullName(String id) {
        JsonObject person = data.getAsJsonObject("people").getAsJsonObject(id);
        return person.get("first_name").getAsString() + " " + person.get("last_name").getAsString();
    }

    private JsonObject serviceUrl(String code) {
        JsonObject service = new JsonObject();
        service.addProperty("description", data.getAsJsonObject("services").get(code).getAsString());
        service.addProperty("self_url", url("/services/" + code));
        return service;
    }

    private JsonObject findPolicy(String number) {
        for (JsonElement policy : data.getAsJsonArray("policies"))
            if (policy.getAsJsonObject().get("number").getAsString().equals(number))
                return policy.getAsJsonObject();
        return null;
    }

    private boolean isOwner(JsonObject policy, String personId) {
        for (JsonElement owner : policy.getAsJsonArray("owners"))
            if (owner.getAsString().equals(personId))
                return true;
        return false;
    }

    private boolean isInsured(JsonObject policy, String personId) {
        for (JsonElement insured : policy.getAsJsonArray("insured_persons"))
            if (insured.getAsJsonObject().get("person").getAsString().equals(personId))
                return true;
        return false;
    }

    private JsonObject compactPolicy(JsonObject policy) {
        JsonObject compact = copy(policy, "number", "display_name", "plan");
        compact.addProperty("self_url", url("/policies/" + policy.get("number").getAsString()));
        return compact;
    }

    private JsonObject fullPolicy(JsonObject policy) {
        String self = "/policies/" + policy.get("number").getAsString();
        JsonObject full = copy(policy, "number", "display_name", "commencement_date", "cancellation_date", "plan",
                "group_scheme", "online_addresses", "phone_numbers", "postal_addresses", "premium_details");
        full.addProperty("self_url", url(self));
        full.addProperty("documentation_url", url(self + "/documents"));
        JsonObject claimInfo = new JsonObject();
        claimInfo.addProperty("attachments_url", url(self + "/attachments"));
        claimInfo.addProperty("claim_forms_url", url(self + "/claim-forms"));
        claimInfo.addProperty("claims_url", url(self + "/claims"));
        claimInfo.addProperty("find_preapprovals_url", url(self + "/preapprovals"));
        claimInfo.addProperty("find_recent_url", url(self + "/claims/recent"));
        claimInfo.addProperty("services_url", url(self + "/services"));
        full.add("claim_info", claimInfo);
        JsonArray insuredPersons = new JsonArray();
        for (JsonElement element : policy.getAsJsonArray("insured_persons")) {
            JsonObject insured = copy(element.getAsJsonObject(), "gender", "smoker_status", "covers");
            insured.add("person", person(element.getAsJsonObject().get("person").getAsString()));
            insuredPersons.add(insured);
        }
        full.add("insured_persons", insuredPersons);
        JsonArray owners = new JsonArray();
        for (JsonElement id : policy.getAsJsonArray("owners")) {
            JsonObject owner = new JsonObject();
            owner.add("person", person(id.getAsString()));
            owners.add(owner);
        }
        full.add("owners", owners);
        return full;
    }

    // Claims and pre-approvals (a pre-approval is a claim of type PreApproval)

    private JsonObject findClaim(String number) {
        for (JsonElement policy : data.getAsJsonArray("policies"))
            for (JsonElement claim : policy.getAsJsonObject().getAsJsonArray("claims"))
                if (claim.getAsJsonObject().get("number").getAsString().equals(number))
                    return claim.getAsJsonObject();
        return null;
    }

    private JsonObject policyOf(JsonObject claim) {
        for (JsonElement policy : data.getAsJsonArray("policies"))
            if (policy.getAsJsonObject().getAsJsonArray("claims").contains(claim))
                return policy.getAsJsonObject();
        return null;
    }

    private static boolean isPreApproval(JsonObject claim) {
        return claim.get("claim_type").getAsString().equals("PreApproval");
    }

    /** The policy's claims, latest status update first (then the highest number). */
    private static List<JsonObject> claimsByDate(JsonObject policy) {
        List<JsonObject> claims = new ArrayList<>();
        for (JsonElement claim : policy.getAsJsonArray("claims"))
            claims.add(claim.getAsJsonObject());
        claims.sort((a, b) -> {
            int byDate = b.get("last_status_update_date").getAsString().compareTo(a.get("last_status_update_date").getAsString());
            return byDate != 0 ? byDate : b.get("number").getAsString().compareTo(a.get("number").getAsString());
        });
        return claims;
    }

    private JsonObject preApprovedClaim(JsonObject policy, JsonObject claim) {
        String number = claim.get("number").getAsString();
        JsonObject json = copy(claim, "number", "description", "approved_total", "last_status_update_date");
        json.addProperty("self_url", url("/claims/" + number));
        json.addProperty("policy_url", url("/policies/" + policy.get("number").getAsString()));
        json.addProperty("insured_summary", fullName(claim.get("person").getAsString()));
        if (isPreApproval(claim)) {
            JsonObject info = new JsonObject();
            info.addProperty("customer_url", url("/customers/" + claim.get("person").getAsString()));
            json.add("preapproval_info", info);
        }
        return json;
    }

    private JsonObject healthClaim(JsonObject policy, JsonObject claim) {
        JsonObject json = preApprovedClaim(policy, claim);
        json.addProperty("claim_communications_url", url("/claims/" + claim.get("number").getAsString() + "/communications"));
        json.add("claim_type", codeAndDescription(claim.get("claim_type").getAsString(), "claim_types"));
        json.add("status", codeAndDescription(claim.get("status").getAsString(), "statuses"));
        return json;
    }

    private JsonObject codeAndDescription(String code, String table) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("description", data.getAsJsonObject(table).get(code).getAsString());
        return json;
    }

    // Claim submission: POST claim_forms_url with a ClaimAPI body

    private void submitClaim(HttpExchange exchange, JsonObject policy) throws IOException {
        JsonObject form;
        try {
            form = JsonParser.parseString(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServers.sendMessage(exchange, 400, "Problems parsing JSON");
            return;
        }
        JsonArray errors = new JsonArray();

        if (!"Lodged".equals(string(form, "status")))
            addError(errors, "status", "invalid", "A claim form is submitted with status Lodged");
        if (isBlank(string(form, "declaration_version")))
            addError(errors, "declaration_version", "missing_field", "The declaration must be accepted");
        if (form.has("is_acc_related") && !isBoolean(form.get("is_acc_related")))
            addError(errors, "is_acc_related", "invalid", "is_acc_related must be true or false");

        Bundle bundle = bundles.get(lastSegment(pathOf(string(form, "attachment_bundle_url")), "/bundles/"));
        if (isBlank(string(form, "attachment_bundle_url")))
            addError(errors, "attachment_bundle_url", "missing_field", "Attach at least one receipt or invoice");
        else if (bundle == null || !bundle.policyNumber.equals(policy.get("number").getAsString()))
            addError(errors, "attachment_bundle_url", "invalid", "Unknown attachment bundle");
        else if (bundle.readOnly)
            addError(errors, "attachment_bundle_url", "already_exists", "These attachments were already sent with another claim");
        else if (bundle.attachments.size() == 0)
            addError(errors, "attachment_bundle_url", "invalid", "Attach at least one receipt or invoice");

        JsonObject preApproval = null;
        if (form.has("preapproval") && form.get("preapproval").isJsonObject()) {
            JsonObject reference = form.getAsJsonObject("preapproval");
            JsonObject found = findClaim(lastSegment(pathOf(string(reference, "preapproval_url")), "/claims/"));
            if (found == null || policyOf(found) != policy || !isPreApproval(found) || !found.get("status").getAsString().equals("Approved"))
                addError(errors, "preapproval.preapproval_url", "invalid", "Unknown or unapproved pre-approval");
            else if (!found.get("number").getAsString().equals(string(reference, "claim_number")))
                addError(errors, "preapproval.claim_number", "invalid", "The claim number is not the pre-approval's");
            else
                preApproval = found;
        }

        JsonArray lines = form.has("line_items") && form.get("line_items").isJsonArray() ? form.getAsJsonArray("line_items") : new JsonArray();
        if (lines.size() == 0)
            addError(errors, "line_items", "missing_field", "A claim needs at least one line item");
        BigDecimal total = BigDecimal.ZERO;
        String patient = null;
        String firstService = null;
        boolean payCustomer = false;
        for (int i = 0; i < lines.size(); i++) {
            String field = "line_items[" + i + "].";
            if (!lines.get(i).isJsonObject()) {
                addError(errors, "line_items[" + i + "]", "invalid", "A line item must be an object");
                continue;
            }
            JsonObject line = lines.get(i).getAsJsonObject();

            String personId = lastSegment(pathOf(string(line, "customer_url")), "/customers/");
            if (personId == null || !isInsured(policy, personId))
                addError(errors, field + "customer_url", "invalid", "The patient is not insured on this policy");
            else if (preApproval != null && !personId.equals(preApproval.get("person").getAsString()))
                addError(errors, field + "customer_url", "invalid", "The pre-approval is for someone else");
            else if (patient == null)
                patient = personId;

            String service = lastSegment(pathOf(string(line, "service_url")), "/services/");
            boolean covered = false;
            for (JsonElement code : policy.getAsJsonArray("services"))
                covered |= code.getAsString().equals(service);
            if (!covered)
                addError(errors, field + "service_url", "invalid", "The service is not covered by this policy");
            else if (firstService == null)
                firstService = service;

            LocalDate date = parseDate(string(line, "treatment_date"));
            if (date == null)
                addError(errors, field + "treatment_date", "invalid", "The treatment date must be a date like 2024-03-31");
            else if (date.isAfter(LocalDate.now().plusDays(1)))
                addError(errors, field + "treatment_date", "invalid", "The treatment date can't be in the future");

            String cost = string(line, "treatment_cost");
            if (cost == null || !cost.matches("\\d+(\\.\\d{1,2})?") || new BigDecimal(cost).signum() <= 0)
                addError(errors, field + "treatment_cost", "invalid", "The treatment cost must be an amount above zero, like 65.00");
            else
                total = total.add(new BigDecimal(cost));

            String payTo = string(line, "pay_to");
            if (!"Customer".equals(payTo) && !"Provider".equals(payTo))
                addError(errors, field + "pay_to", "invalid", "pay_to must be Customer or Provider");
            payCustomer |= "Customer".equals(payTo);

            if (!line.has("provider") || !line.get("provider").isJsonObject() || isBlank(string(line.getAsJsonObject("provider"), "name")))
                addError(errors, field + "provider", "missing_field", "The provider's name is required");
        }

        if (payCustomer) {
            JsonObject account = form.has("bank_account") && form.get("bank_account").isJsonObject() ? form.getAsJsonObject("bank_account") : null;
            if (account == null) {
                addError(errors, "bank_account", "missing_field", "A bank account is needed to pay you");
            } else {
                if (isBlank(string(account, "account_name")))
                    addError(errors, "bank_account.account_name", "missing_field", "The account name is required");
                String number = string(account, "account_number");
                if (number == null || !number.replaceAll("[- ]", "").matches("\\d{15,16}"))
                    addError(errors, "bank_account.account_number", "invalid", "The account number must be a New Zealand bank account, like 12-3456-7890123-00");
            }
        }

        if (errors.size() > 0) {
            JsonObject body = new JsonObject();
            body.addProperty("message", "Validation Failed");
            body.add("errors", errors);
            StubServers.sendJson(exchange, 422, body);
            return;
        }

        bundle.readOnly = true;
        String number = String.valueOf(nextClaimNumber++);
        String formReference = "F" + nextFormReference++;
        String totalCost = total.setScale(2, RoundingMode.HALF_UP).toPlainString();
        JsonObject claim = new JsonObject();
        claim.addProperty("number", number);
        claim.addProperty("person", patient);
        claim.addProperty("claim_type", "Claim");
        claim.addProperty("description", isBlank(string(form, "treatment_description"))
                ? data.getAsJsonObject("services").get(firstService).getAsString() : string(form, "treatment_description"));
        claim.addProperty("status", "Lodged");
        claim.add("approved_total", JsonNull.INSTANCE);
        claim.addProperty("last_status_update_date", LocalDate.now().toString());
        claim.add("communications", new JsonArray());
        claim.addProperty("form_reference", formReference);
        claim.addProperty("total_cost", totalCost);
        claim.addProperty("bundle", bundle.id);
        claim.add("form", form);
        policy.getAsJsonArray("claims").add(claim);

        JsonObject compact = new JsonObject();
        compact.addProperty("client_reference", string(form, "client_reference"));
        compact.addProperty("form_reference", formReference);
        compact.add("preapproval", form.has("preapproval") ? form.get("preapproval") : JsonNull.INSTANCE);
        compact.addProperty("self_url", url("/claims/" + number));
        compact.addProperty("status", "Lodged");
        compact.addProperty("total_cost", totalCost);
        exchange.getResponseHeaders().set("Location", url("/claims/" + number));
        StubServers.sendJson(exchange, 201, compact);
    }

    private static void addError(JsonArray errors, String field, String code, String details) {
        JsonObject error = new JsonObject();
        error.addProperty("resource", "ClaimForm");
        error.addProperty("field", field);
        error.addProperty("code", code);
        error.addProperty("details", details);
        errors.add(error);
    }

    private static LocalDate parseDate(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}(T.*)?"))
            return null;
        try {
            return LocalDate.parse(text.substring(0, 10));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // Attachments: multipart/mixed (or form-data) with a part "json" (file_name, client_reference) and a part
    // "photo" holding the Base64 of a JPEG photo or a PDF file

    private void upload(HttpExchange exchange, Bundle bundle, String policyNumber) throws IOException {
        Map<String, Part> parts = parseMultipart(exchange);
        if (parts == null || !parts.containsKey("json") || !parts.containsKey("photo")) {
            StubServers.sendMessage(exchange, 400, "Expected a multipart body with the parts json and photo");
            return;
        }
        if (bundle != null && bundle.readOnly) {
            StubServers.sendMessage(exchange, 409, "The attachment bundle was sent with a claim and can't be changed");
            return;
        }
        JsonObject info;
        try {
            info = JsonParser.parseString(new String(parts.get("json").body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServers.sendMessage(exchange, 400, "Problems parsing the json part");
            return;
        }
        if (isBlank(string(info, "file_name")) || isBlank(string(info, "client_reference"))) {
            StubServers.sendMessage(exchange, 400, "The json part needs file_name and client_reference");
            return;
        }
        String contentType = parts.get("photo").contentType == null ? "" : parts.get("photo").contentType.split(";")[0].trim().toLowerCase();
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(parts.get("photo").body.trim());
        } catch (IllegalArgumentException e) {
            StubServers.sendMessage(exchange, 400, "The photo part must be Base64");
            return;
        }
        boolean isPdf = content.length > 4 && new String(content, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
        boolean isJpeg = content.length > 3 && (content[0] & 0xff) == 0xff && (content[1] & 0xff) == 0xd8 && (content[2] & 0xff) == 0xff;
        if (!contentType.equals("application/pdf") && !contentType.equals("image/jpeg")) {
            StubServers.sendMessage(exchange, 415, "Only JPEG photos and PDF files can be attached");
            return;
        }
        if (contentType.equals("application/pdf") ? !isPdf : !isJpeg) {
            StubServers.sendMessage(exchange, 400, "The file is not a valid " + (contentType.equals("application/pdf") ? "PDF file" : "JPEG photo"));
            return;
        }

        boolean created = bundle == null;
        if (created) {
            bundle = new Bundle();
            bundle.id = String.valueOf(bundles.size() + 1);
            bundle.policyNumber = policyNumber;
            bundles.put(bundle.id, bundle);
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("client_reference", string(info, "client_reference"));
        attachment.addProperty("content_type", contentType);
        attachment.addProperty("file_name", string(info, "file_name"));
        attachment.addProperty("self_url", url("/bundles/" + bundle.id + "/attachments/" + bundle.attachments.size()));
        attachment.addProperty("size", content.length);
        bundle.attachments.add(attachment);
        bundle.lastModified = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        if (created)
            exchange.getResponseHeaders().set("Location", url("/bundles/" + bundle.id));
        StubServers.sendJson(exchange, created ? 201 : 200, bundleJson(bundle));
    }

    private JsonObject bundleJson(Bundle bundle) {
        JsonObject json = new JsonObject();
        json.add("attachments", bundle.attachments.deepCopy());
        json.addProperty("is_read_only", bundle.readOnly);
        json.addProperty("last_modified", bundle.lastModified);
        json.addProperty("self_url", url("/bundles/" + bundle.id));
        json.addProperty("upload_more_url", url("/bundles/" + bundle.id + "/attachments"));
        return json;
    }

    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/") || !contentType.contains("boundary="))
            return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(StubServers.readBody(exchange), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        String[] chunks = body.split(Pattern.quote("--" + boundary));
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            if (chunk.startsWith("--"))
                break;
            int headersEnd = chunk.indexOf("\r\n\r\n");
            if (headersEnd < 0)
                return null;
            Part part = new Part();
            String name = null;
            for (String header : chunk.substring(0, headersEnd).trim().split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-type:"))
                    part.contentType = header.substring(13).trim();
                else if (lower.startsWith("content-disposition:") && lower.contains("name=\""))
                    name = header.substring(lower.indexOf("name=\"") + 6, header.indexOf('"', lower.indexOf("name=\"") + 6));
            }
            part.body = chunk.substring(headersEnd + 4);
            if (part.body.endsWith("\r\n"))
                part.body = part.body.substring(0, part.body.length() - 2);
            if (name != null)
                parts.put(name, part);
        }
        return parts;
    }

    // JSON and URL helpers

    private String url(String path) {
        return getBaseUrl() + path;
    }

    /** The path of one of this server's URLs, without a trailing "/"; null for other URLs. */
    private String pathOf(String url) {
        if (url == null || !url.startsWith(getBaseUrl() + "/"))
            return null;
        String path = url.substring(getBaseUrl().length());
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The id in a path prefix + id, or null. */
    private static String lastSegment(String path, String prefix) {
        if (path == null || !path.startsWith(prefix) || path.substring(prefix.length()).contains("/"))
            return null;
        return path.substring(prefix.length());
    }

    private static JsonObject copy(JsonObject source, String... names) {
        JsonObject copy = new JsonObject();
        for (String name : names)
            if (source.has(name))
                copy.add(name, source.get(name).deepCopy());
        return copy;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean isBoolean(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
