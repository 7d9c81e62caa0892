-- Example rows for the README's commands: run once on an empty database.
runscript from 'stubs/schema.sql';

-- premies for MonthylyPremieRevenueOperation (rundate 2026-11-30) and YearlyPremieOperation (rundate 2026-01-01)
insert into vp_premie values (1, '2026-11-30', 12.50), (1, '2026-11-15', 2.50), (2, '2026-11-30', 0), (3, '2025-06-30', 100);

-- documents in the docstore: the files of stubs/data, copied to the stand-in's data folder target/standin
insert into vp_document (doc_id, org_id, doc_name, docstore_loc) values
  (901, 5, 'F-2026-1.docx', '/901/v1/F-2026-1.docx'), (902, 6, 'F-2026-2.pdf', '/902/v1/F-2026-2.pdf'),
  (903, 5, 'financieel.xlsx', '/903/v1/financieel.xlsx');

-- the onboarding queue: a complete item, one whose payload is no JSON, one of an inactive aanvraag type
insert into ob_aanvraag_type values (1, 'Lening', true), (2, 'Oud', false);
insert into xam_question values (42, 1, 'QT_TEXT'), (43, 1, 'QT_NUMBER');
insert into ob_aanvraag_queue (aanvraag_type_id, requester_email, payload_json) values
  (1, 'a@example.org', '{"42": "Ons plan", "43": "5"}'), (1, 'b@example.org', 'no json'), (2, 'c@example.org', '{}');

-- facturen: run 100 to generate (one loan part with templates, one without), run 200 to merge
insert into vp_financiering values (1, 'L-001', 5, 50), (2, 'L-002', 6, 60);
insert into vp_template values ('FACTUUR', 'factuur.docx');
insert into vp_medewerker values (7, 'Jan', 'jan');
insert into vp_organisatie (org_id, naam, email_adm, do_merge) values (5, 'Groen BV', 'adm@groen.example', true),
  (6, 'Blauw BV', 'adm@blauw.example', false);
insert into vp_factuur (task_id, nota_id, fr_id, medewerker_id, rundate, template_type, facts, factuur_nr) values
  (100, 1, 1, 7, '2026-12-01', 'FACTUUR', '1,2', 'F-2026-1'), (100, 2, 2, 7, '2026-12-01', 'NONE', '3', 'F-2026-2');
insert into vp_factuur_run values (200, 1, null);
insert into vp_factuur (task_id, nota_id, fr_id, medewerker_id, rundate, factuur_nr, doc_id) values
  (200, 11, 1, 7, '2026-12-01', 'F-2026-1', 901), (200, 12, 2, 7, '2026-12-01', 'F-2026-2', 902);

-- projects with changes to sync to Dynamics: project 50 has an opportunity, project 70 has none
insert into vp_project values (50, '5f1c0a2e-0000-4000-8000-000000000050', 'Zonnepark Noord', 250000, 'Zon op dak'),
  (70, null, 'Windpark Zuid', 100000, null);
insert into vp_change (change_type, item_type, item_id, target) values ('update', 'vp_project', 50, 'dynamics'),
  ('update', 'vp_project', 70, 'dynamics');

-- an organisation with a KVK number, whose stored address differs from KVK's
insert into vp_organisatie (org_id, naam, kvknummer, vestigingsnummer, adres, postcode, plaats) values
  (8, 'Groen Energie', '12345678', '000012345678', 'Oudegracht', '3511AA', 'Utrecht');
