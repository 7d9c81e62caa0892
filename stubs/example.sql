-- Example rows for the README's commands: run once on an empty database.
runscript from 'stubs/schema.sql';

-- premies for MonthylyPremieRevenueOperation (rundate 2026-11-30) and YearlyPremieOperation (rundate 2026-01-01)
insert into vp_premie values (1, '2026-11-30', 12.50), (1, '2026-11-15', 2.50), (2, '2026-11-30', 0), (3, '2025-06-30', 100);

-- documents in the docstore (the stand-in's data folder target/standin) for ListDiffDocstore
insert into vp_document (org_id, doc_name, docstore_loc) values (5, 'a.pdf', '/12/v1/a.pdf'), (5, 'b.pdf', '/13/b.pdf');
